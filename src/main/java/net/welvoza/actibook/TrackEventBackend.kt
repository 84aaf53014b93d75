/*
 * Contract for an event destination: a log label and a fire method.
 */
package net.welvoza.actibook

interface TrackEventBackend {
    public val name: String
    public fun fire(name: String, params: Map<String, Any?>?)
}
