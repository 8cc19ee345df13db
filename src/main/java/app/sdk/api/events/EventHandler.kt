/*
 * Callback that receives SDK event data together with an immediate flag.
 */
package app.sdk.api.events

interface EventHandler {
    fun handle(data: EventData, immediate: Boolean)
}
