package com.cylerex.translate.record

private fun markStateFive(manager: CaptureManager) {
    manager.currentState = 5
}
