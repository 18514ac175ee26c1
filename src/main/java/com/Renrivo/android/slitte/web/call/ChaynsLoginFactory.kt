package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.google.gson.JsonObject
import kotlin.reflect.KFunction

class ChaynsLoginFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    override fun initFactory(): Map<Int, KFunction<*>> = mapOf(
            ACCESS_TOKEN_CHANGE to this::accessTokenChange,
            LOGIN to this::login,
            RECONFIRM_LOGIN to this::reconfirmLogin,
            LOGIN_URL_PARAMS to this::setLoginUrlParams,
            FACEBOOK_PERMISSIONS to this::setFacebookPermissions
    )

    fun accessTokenChange(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE, params, answer)
    }

    fun login(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.LOGIN, params, answer)
    }

    fun reconfirmLogin(params: JsonObject, answer: (Any?) -> Unit) {
        webView.registerCallback(ChaynsWebViewCallback.RECONFIRMLOGIN, params, answer)
    }

    fun setLoginUrlParams(params: JsonObject, answer: (Any?) -> Unit) {
        webView.setTobitLoginExtraParams(params.optString("query"))
    }

    fun setFacebookPermissions(params: JsonObject, answer: (Any?) -> Unit) {
        val permissions = ArrayList<String>()
        params.getAsJsonArray("permissions")?.forEach { permissions.add(it.asString) }
        webView.setFBPermissions(permissions)
    }

    companion object {
        const val ACCESS_TOKEN_CHANGE = 66
        const val LOGIN = 200
        const val RECONFIRM_LOGIN = 201
        const val LOGIN_URL_PARAMS = 202
        const val FACEBOOK_PERMISSIONS = 203
    }
}
