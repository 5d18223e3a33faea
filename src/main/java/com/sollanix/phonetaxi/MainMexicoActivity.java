package com.sollanix.phonetaxi;

/**
 * The main screen of the Mexico edition.
 */
public class MainMexicoActivity extends MainActivity {
}
