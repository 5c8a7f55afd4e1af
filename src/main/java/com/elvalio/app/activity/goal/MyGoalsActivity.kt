/*
 * Hosts MyGoalsFragment and adds a toolbar action that opens CreateGoalActivity. The action's icon
 * is a drawable resource scaled to a fixed pixel size by resizeImage. Taps on the up arrow close
 * the screen, and taps on the action start the create-goal screen.
 */
package com.elvalio.app.activity.goal

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.elvalio.app.R
import com.elvalio.app.activity.BaseActivity

class MyGoalsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_goals)

        supportActionBar?.setTitle(R.string.goals)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // replace, rather than add, clears whatever the container already holds before
        // MyGoalsFragment is put in.
        supportFragmentManager.beginTransaction()
            .replace(R.id.my_goal_container, MyGoalsFragment())
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item is added with id Menu.NONE, which is the value onOptionsItemSelected matches to
        // open CreateGoalActivity.
        with(menu.add(Menu.NONE, Menu.NONE, Menu.NONE, getString(R.string.add_zone_set))) {
            this.icon = resizeImage(R.drawable.manual_entry_button, 1000, 1000)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }



        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()

                false
            }

            Menu.NONE -> {
                startActivity(Intent(this, CreateGoalActivity::class.java))

                false
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    // Resize image bitmap for toolbar icon
    private fun resizeImage(drawableId: Int, newWidth: Int, newHeight : Int) : Drawable {
        val bm = BitmapFactory.decodeResource(resources, drawableId)

        // Get the contents of resource in a bitmap
        val width = bm.width
        val height = bm.height

        // Now create matrix for resizing image
        val matrix = Matrix()

        // Resize the image
        val scaleWidth = newWidth.toFloat() / width
        // The scale factors map the source size onto the target size. For example, a
        // 250-pixel-wide bitmap gets scaleWidth 4.0 to reach 1000. The width and height scale
        // independently, so the aspect ratio can change.
        val scaleHeight = newHeight.toFloat() / height
        matrix.postScale(scaleWidth, scaleHeight)

        // Recreate the new bitmap
        val resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true)
        // The bitmap is created with filtering enabled (the final true), which smooths the scaled
        // pixels.
        return BitmapDrawable(resizedBitmap)
    }
}
