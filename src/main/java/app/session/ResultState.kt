/*
 * Sealed, so a when over SuccessResult and ErrorResult is exhaustive; only a success carries data,
 * and an error's message may be null.
 */
package app.session

import nashid.verify.sdk.model.ApiResponse

/**
 * The outcome of one server call.
 */
sealed class ResultState {
    open val data: ApiResponse? get() = null
}

class SuccessResult(override val data: ApiResponse) : ResultState()

class ErrorResult(val message: String?) : ResultState()
