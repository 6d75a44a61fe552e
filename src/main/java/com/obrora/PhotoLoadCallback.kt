/*
 * Handles the result of an asynchronous card-photo load: a success puts a scaled bitmap into the
 * shared RemoteViews and pushes the service's widget views, and a failure records the default
 * photo drawable, which shows when those views are next pushed.
 */
package com.obrora

import android.graphics.Bitmap
import android.widget.RemoteViews

import io.id123.professionalid.R

import logging.Logger

import app.image.ImageLoader
import app.util.AppUtils

class PhotoLoadCallback(
    private val views: RemoteViews, private val service: WidgetsService
) : ImageLoader.ImageLoadCallback {

    override fun onPhotoLoaded(bitmap: Bitmap) {
        try {
            views.setImageViewBitmap(R.id.image_card_photo, null)
            val scaledBitmap = AppUtils.scaleTo400(bitmap)
            views.setImageViewBitmap(R.id.image_card_photo, scaledBitmap)

            // Without this push the new bitmap stays only in the local RemoteViews and never
            // reaches the home screen.
            WidgetsService.WidgetUpdater.updateCard(
                WidgetsService.updater, service, WidgetsService.getWidgetViews(service)
            )
        } catch (e: Exception) {
            Logger.shared.logException(e)
        }
    }

    override fun onPhotoFailed() {
        try {
            views.setImageViewResource(R.id.image_card_photo, R.drawable.ic_widget_card_photo)
        } catch (e: Exception) {
        }
    }
}
