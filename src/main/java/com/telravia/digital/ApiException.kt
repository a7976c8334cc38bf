package com.telravia.digital

class ApiException(
    message: String,
    val statusCode: Int?
) : Exception(message)
