package com.zenvizo.xtreamproiptv.activities

import androidx.appcompat.app.AppCompatActivity

class StreamWithCatActivity : AppCompatActivity()
