package com.cylerex.translate.record;

parcelable CaptureResult;
