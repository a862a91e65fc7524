/*
 * Entry activity that inherits all of its behavior from FullEmuActivity unchanged.
 */
package com.dormevex.johnneu;

public class MainActivity extends FullEmuActivity {

}
