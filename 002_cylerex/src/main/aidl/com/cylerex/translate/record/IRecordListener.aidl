package com.cylerex.translate.record;

interface IRecordListener {
    void onRecordServiceReady();
}
