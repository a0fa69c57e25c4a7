/*
 * The body returned by the PIN check and logout calls: one optional data string.
 */
package com.calneno.webservice.response

data class ApiCallback(val data: String?)
