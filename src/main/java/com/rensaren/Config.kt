/*
 * Constant build switches, most of them derived from server, which picks one of the five
 * environment names.
 */
package com.rensaren

object Config{
    val dev = "dev"
    val staging = "staging"
    val production = "production"
    val playstore = "playstore"
    val local = "local"
    /**
     * With server set to playstore, printLog, loginDirectly and skipPinFlow all evaluate to false.
     */
    val server = playstore
    val printLog = server != Config.playstore
    val showVersionCode = false
    val loginDirectly = server == Config.dev // only for dev
    val skipPinFlow = server == Config.dev || server == Config.staging || server == Config.local

    val needRegionPrefix = true

    val debugMsisdn = ""
    val enableUploadVideo = false
}
