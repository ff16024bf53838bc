package com.torlerio.supersimpleshoppinglist.cross_promo

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.torlerio.supersimpleshoppinglist.databinding.ActivityCrossPromoBinding
import com.torlerio.supersimpleshoppinglist.utils.AppExecutors
import com.torlerio.supersimpleshoppinglist.utils.Intents
import com.torverel.trumpet.MM_Trumpet

/**
 * "More apps": the other apps that Trumpet's promos name as their target (this app's own promos
 * left out); a row's button opens that app's store page.
 */
class CrossPromoActivity : AppCompatActivity() {
    private val adapter = AppListAdapter { app ->
        startActivity(Intents.viewUrl("https://play.google.com/store/apps/details?id=" + app.packageName))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityCrossPromoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.list.adapter = adapter

        val trumpet = MM_Trumpet.getOrCreate(this)
        // Reading the promos may download them first, so it runs off the main thread.
        AppExecutors.threadPool.execute {
            val apps = ArrayList<RootAppInfo>()
            for (promo in trumpet.promos) {
                val app = promo.targetAppAndroid ?: continue
                if (app.packageName != trumpet.app.packageName) {
                    apps.add(RootAppInfo(app.name, app.tagline, promo.icon?.url, app.packageName))
                }
            }
            AppExecutors.mainThreadExecutor.execute {
                adapter.replaceItems(apps)
                adapter.notifyDataSetChanged()
            }
        }
    }
}
