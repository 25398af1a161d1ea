package app.api

/** The main view's share-error runnable logs out through this name. */
typealias LoginApi = GatewayApi
