/*
 * Names the events a translation session can carry through its flow.
 */
package com.cylerex.translation.event

enum class Event {
    START_REQUEST_PERMISSION,
    CHECK_EVN,
    PREVIEW,
    START_VISION_RECOGNIZE,
}
