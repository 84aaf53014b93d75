package net.welvoza.actibook

interface TrackEventBackend {
    public fun getName(): String
    public fun fire(name: String, params: Map<String, Any?>?)
}
