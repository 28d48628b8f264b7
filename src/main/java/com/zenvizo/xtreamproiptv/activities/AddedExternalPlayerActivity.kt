package com.zenvizo.xtreamproiptv.activities

import androidx.appcompat.app.AppCompatActivity

/** Placeholder for the external player list, a screen outside this code: it opens with its title and nothing more. */
class AddedExternalPlayerActivity : AppCompatActivity()
