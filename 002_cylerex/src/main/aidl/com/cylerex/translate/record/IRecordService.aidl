package com.cylerex.translate.record;

import com.cylerex.translate.record.CaptureResult;
import com.cylerex.translate.record.IRecordListener;

interface IRecordService {
    void registerListener(IRecordListener client);

    CaptureResult captureFrameSync();

    void destroyService();
}
