package app.sdk.api.events

/** Data of an SDK event. */
class EventData
