/*
 * Routes translation sessions to handlers registered under the session's type:state key, and holds
 * the app context and one state machine for the process. Callers must call initEngine before
 * reading androidContext. A handler must be registered with setHandler before post is called for a
 * session with the same type and state. Otherwise post finds no entry and throws.
 */
package com.cylerex.translation.engine

import android.annotation.SuppressLint
import android.content.Context
import com.cylerex.translation.controller.TranslateStateMachineImpl
import com.cylerex.translation.controller.TranslationStateMachine
import com.cylerex.translation.handler.TranslationHandler
import com.cylerex.translation.session.TranslationSession
import java.lang.ref.WeakReference

object TranslationStateEngine {

    @SuppressLint("StaticFieldLeak")
    lateinit var androidContext: Context
        private set

    private val handlerMap = HashMap<String, WeakReference<TranslationHandler>>()

    val stateMachine: TranslationStateMachine = TranslateStateMachineImpl()
    fun initEngine(androidContext: Context){
        this.androidContext = androidContext
    }

    fun post(
        translationSession: TranslationSession
    ){
        val handler = getHandler(translationSession)
        handler.handle(translationSession)
    }

    fun setHandler(translationSession: TranslationSession, translationHandler: TranslationHandler){
        val key = translationSession.type.name + ":" + translationSession.state.name
        // A second registration for the same pair replaces the first. Held weakly, so a destroyed
        // activity is not kept alive by this singleton.
        handlerMap[key] = WeakReference(translationHandler)
    }

    private fun getHandler(translationSession: TranslationSession): TranslationHandler{
        val key = translationSession.type.name + ":" + translationSession.state.name
        // Throws when no handler was ever registered for the key, and also when the weakly held
        // handler has since been garbage-collected.
        return handlerMap[key]?.get()?:throw IllegalStateException("error translateSession")
    }
}
