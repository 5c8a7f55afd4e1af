/*
 * A dialog that shows an upgrade feature's icon and name. A link icon opens a web address in a
 * viewer, a "learn more" text starts MyUpgradesActivity and closes the dialog, and a close icon
 * dismisses it. Each setter stores its value and calls refreshViews. Before onCreate, the view
 * references are null, so the safe calls skip them. Once onCreate finds the views, it calls
 * refreshViews again, so setters may run before or after the dialog is shown.
 */
package com.elvalio.app.widgets

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.elvalio.app.R
import com.elvalio.app.activity.upgrades.MyUpgradesActivity
import com.elvalio.kit.app.AppAnalyticsManager

import kotlin.jvm.JvmStatic

class UpgradeInfoAlert(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    private var upgradeFeatureIcon: Drawable? = null
    private var upgradeFeatureName: String = ""
    private var upgradeFeatureInfoLink: String = ""
    private var ivUpgradeFeatureIcon: ImageView? = null
    private var tvUpgradeFeatureName: TextView? = null
    private var ivUpgradeFeatureInfoLink: ImageView? = null
    private var tvUpgradeFeatureLearnMore: TextView? = null
    private var ivUpgradeFeatureAlertClose: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs each time the dialog is created, so every creation is logged.
        AppAnalyticsManager.getInstance().trackPageView("/UpgradeInfoAlert")

        // Android requires window features to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_upgrade_info_alert)

        ivUpgradeFeatureIcon = findViewById(R.id.iv_upgrade_feature_icon)
        tvUpgradeFeatureName = findViewById(R.id.tv_upgrade_feature_name)
        ivUpgradeFeatureInfoLink = findViewById(R.id.iv_upgrade_feature_info_link)
        tvUpgradeFeatureLearnMore = findViewById(R.id.tv_upgrade_feature_learn_more)
        ivUpgradeFeatureAlertClose = findViewById(R.id.iv_upgrade_info_close)

        // Applies any values the setters stored before the views existed.
        refreshViews()
    }

    fun setFeatureName(upgradeFeatureName: String) {
        this.upgradeFeatureName = upgradeFeatureName
        refreshViews()
    }

    /**
     * The Int is passed to getDrawable as a drawable resource ID.
     */
    fun setFeatureIcon(upgradeFeatureName: Int) {
        val drawable: Drawable? = ContextCompat.getDrawable(context, upgradeFeatureName);
        this.upgradeFeatureIcon = drawable
        refreshViews()
    }

    fun setFeatureInfoLink(upgradeFeatureInfoLink: String) {
        this.upgradeFeatureInfoLink = upgradeFeatureInfoLink
        refreshViews()
    }

    private fun refreshViews() {
        // A null icon leaves whatever image the view already shows.
        this.upgradeFeatureIcon?.let {
            ivUpgradeFeatureIcon?.setImageDrawable(it)
        }
        this.upgradeFeatureName?.let {
            tvUpgradeFeatureName?.text = it
        }

        // The link is read when the icon is clicked, so a later setFeatureInfoLink call changes
        // what opens.
        ivUpgradeFeatureInfoLink?.setOnClickListener {
            this.upgradeFeatureInfoLink?.let {
                openBrowserIntent(it)
            }
        }

        // The activity is started from the dialog's context before the dialog dismisses itself.
        tvUpgradeFeatureLearnMore?.setOnClickListener {
            val intent: Intent = Intent (context, MyUpgradesActivity::class.java)
            context.startActivity(intent);
            dismiss()
        }

        ivUpgradeFeatureAlertClose?.setOnClickListener { dismiss() }
    }

    private fun openBrowserIntent(url: String) {
        val i: Intent = Intent(Intent.ACTION_VIEW)
        // If no installed app handles this VIEW intent, startActivity throws
        // ActivityNotFoundException.
        i.data = Uri.parse(url)
        context.startActivity(i)
    }

    companion object {
        /**
         * Lets Java callers write UpgradeInfoAlert.newInstance without going through Companion.
         */
        @JvmStatic
        fun newInstance(context: Context, themeResId: Int) : UpgradeInfoAlert {
            return UpgradeInfoAlert(context, themeResId)
        }
    }

}
