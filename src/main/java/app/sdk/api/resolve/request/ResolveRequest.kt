package app.sdk.api.resolve.request

/** A request handed to a Resolver. */
class ResolveRequest
