package com.valvotia.android.apps.music

import android.content.Context
import android.util.Log
import com.bumptech.glide.GlideBuilder
import glidemodule.BaseGlideModule

class MusicGlideModule : BaseGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Glide logs only errors and above.
        builder.setLogLevel(Log.ERROR)
    }
}
