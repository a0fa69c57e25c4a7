package com.calneno.events

/**
 * Sent on the bus when the user picks another API URL.
 */
class UrlSelectedEvent
