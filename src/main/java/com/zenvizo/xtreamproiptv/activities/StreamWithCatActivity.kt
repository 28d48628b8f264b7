/*
 * Reads the category from the "model" extra and loads its streams of the category's type, with no
 * stream-type filter. It then lists their titles. Tapping a title starts StreamPlayerActivity with
 * that stream and the category's type and id.
 */
package com.zenvizo.xtreamproiptv.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.iptv.core.database.DatabaseHelper
import com.GOLD.R
import com.zenvizo.xtreamproiptv.models.CategoryModel
import com.zenvizo.xtreamproiptv.player.StreamPlayerActivity

/** The streams of one category (a CategoryModel in "model"); a tap plays one. */
class StreamWithCatActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stream_list)
        // The extra must be present and be a CategoryModel, otherwise the cast throws.
        val category = intent.getSerializableExtra("model") as CategoryModel
        title = category.name
        val streams = DatabaseHelper(this).loadStreams(category.categoryId, category.type, null)
        val list = findViewById<ListView>(R.id.stream_list)
        // Titles are mapped from streams in order, so a list position indexes the same stream in
        // the click handler.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, streams.map { it.title })
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, StreamPlayerActivity::class.java)
                .putExtra("model", streams[position])
                .putExtra("type", category.type)
                .putExtra("category_id", category.categoryId))
        }
    }
}
