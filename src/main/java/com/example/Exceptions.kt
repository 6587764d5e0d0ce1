/*
 * Unchecked exception types that the StatusPages setup maps to 401 and 403.
 */
package com.example

class AuthenticationException : RuntimeException()

class AuthorizationException : RuntimeException()
