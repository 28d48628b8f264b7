package com.zenvizo.xtreamproiptv.ndplayer.activities

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()
