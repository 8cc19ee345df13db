package app.sdk.api

/** Entry point of the data-collection SDK. */
interface SdkApi
