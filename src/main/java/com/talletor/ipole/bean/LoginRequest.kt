/*
 * Unlike the other beans here, name and password are non-null and have no defaults, so both must
 * be given on construction.
 */
package com.talletor.ipole.bean

data class LoginRequest(
        var name: String,
        var password: String
)
