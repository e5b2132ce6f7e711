package com.selmerex.signal.ui.screen.pro

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Extracted composable lambdas for ProSettingsScreen. */
internal object `ComposableSingletons$ProSettingsScreenKt` {
    /**
     * Each lambda is built once and held here, so every recomposition receives the same instance
     * and can skip it as unchanged. The Int key identifies the lambda's group and must stay unique
     * within this object. The false flag marks a lambda that captures nothing and so needs no
     * scope tracking.
     */
    val lambda_1: Function2<Composer, Int, Any?> = composableLambdaInstance(
        -1660355216,
        false
    ) { composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen1(composer, changed)
    }

    /**
     * LazyItemScope lambdas take the item receiver as their first argument, followed by the
     * Composer and the changed bitmask. The lambda_N suffix does not match ProSettingsScreenN:
     * lambda_2 calls ProSettingsScreen12, so go by the call, not the number.
     */
    val lambda_2: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        895614682,
        false
    ) { scope: LazyItemScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen12(scope, composer, changed)
    }

    val lambda_3: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        1009716689,
        false
    ) { scope: LazyItemScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen14(scope, composer, changed)
    }

    val lambda_4: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        -1721332329,
        false
    ) { scope: LazyItemScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen15(scope, composer, changed)
    }

    val lambda_5: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        -1170028129,
        false
    ) { scope: LazyItemScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen16(scope, composer, changed)
    }

    val lambda_6: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        -757121922,
        false
    ) { scope: LazyItemScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen17(scope, composer, changed)
    }

    val lambda_7: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        -1914501536,
        false
    ) { scope: LazyItemScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen18(scope, composer, changed)
    }

    val lambda_8: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        633403673,
        false
    ) { scope: LazyItemScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen19(scope, composer, changed)
    }

    val lambda_9: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        1132416349,
        false
    ) { scope: LazyItemScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen20(scope, composer, changed)
    }

    /**
     * The order jumps back to ProSettingsScreen2 here. Both lambda_2 and lambda_10 take
     * LazyItemScope, so swapping their targets would still compile but show the wrong item.
     */
    val lambda_10: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        -637201293,
        false
    ) { scope: LazyItemScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen2(scope, composer, changed)
    }

    val lambda_11: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        1160249170,
        false
    ) { scope: LazyItemScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen3(scope, composer, changed)
    }

    val lambda_12: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        -267716391,
        false
    ) { scope: LazyItemScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen4(scope, composer, changed)
    }

    val lambda_13: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        -289750046,
        false
    ) { scope: LazyItemScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen5(scope, composer, changed)
    }

    val lambda_14: Function3<LazyItemScope, Composer, Int, Any?> = composableLambdaInstance(
        -979581536,
        false
    ) { scope: LazyItemScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen6(scope, composer, changed)
    }

    /**
     * Function2 lambdas take no receiver, only the Composer and the changed bitmask. They cannot
     * be passed where a scoped Function3 is expected.
     */
    val lambda_15: Function2<Composer, Int, Any?> = composableLambdaInstance(
        -1032237701,
        false
    ) { composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen7(composer, changed)
    }

    val lambda_16: Function2<Composer, Int, Any?> = composableLambdaInstance(
        -1377153446,
        false
    ) { composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen8(composer, changed)
    }

    /**
     * BoxScope receivers are for Box content slots. Changing this type to LazyItemScope would
     * break the callers that pass it as Box content.
     */
    val lambda_17: Function3<BoxScope, Composer, Int, Any?> = composableLambdaInstance(
        -1463336103,
        false
    ) { scope: androidx.compose.foundation.layout.BoxScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen9(scope, composer, changed)
    }

    val lambda_18: Function3<BoxScope, Composer, Int, Any?> = composableLambdaInstance(
        1328532887,
        false
    ) { scope: androidx.compose.foundation.layout.BoxScope?, composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen10(scope, composer, changed)
    }

    val lambda_19: Function2<Composer, Int, Any?> = composableLambdaInstance(
        -2029401422,
        false
    ) { composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen11(composer, changed)
    }

    val lambda_20: Function2<Composer, Int, Any?> = composableLambdaInstance(
        1514016721,
        false
    ) { composer: androidx.compose.runtime.Composer?, changed: Int ->
        ProSettingsScreen13(composer, changed)
    }

}
