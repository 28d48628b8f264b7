package com.zenvizo.xtreamproiptv.activities

import androidx.appcompat.app.AppCompatActivity

/** Placeholder for the language picker, a screen outside this code: it opens with its title and nothing more. */
class AppLanguageActivity : AppCompatActivity()
