package com.selmerex.signal.data.apex

// Suspends until the sync loop is woken.
internal suspend fun awaitWake(sync: ApexSync) {
    // The received value is dropped, and only its arrival matters here.
    sync.wake.receive()
}
