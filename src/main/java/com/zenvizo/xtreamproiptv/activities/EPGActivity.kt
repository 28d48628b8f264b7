package com.zenvizo.xtreamproiptv.activities

import androidx.appcompat.app.AppCompatActivity

/** Placeholder for the programme guide, a screen outside this code: it opens with its title and nothing more. */
class EPGActivity : AppCompatActivity()
