/*
 * Adds no members, so it behaves exactly like FullEmuActivity.
 */
package com.dormevex.johngbc;

public class MainActivity extends FullEmuActivity {
}
