/*
 * Takes a ResolveRequest and two untyped lists, and returns an untyped list.
 */
package app.sdk.api.resolve

import app.sdk.api.resolve.request.ResolveRequest

interface Resolver {
    fun resolve(request: ResolveRequest, first: List<*>, second: List<*>): List<*>
}
