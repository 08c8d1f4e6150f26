/*
 * Declares an activity that adds nothing to AppCompatActivity; registration's success path opens
 * it.
 */
package com.example.tsd;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
}
