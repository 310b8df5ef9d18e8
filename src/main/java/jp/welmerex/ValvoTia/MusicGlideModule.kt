/*
 * Registers the app's Glide module so Glide's annotation processor generates its API.
 */
package jp.welmerex.ValvoTia

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MusicGlideModule : AppGlideModule() {}
