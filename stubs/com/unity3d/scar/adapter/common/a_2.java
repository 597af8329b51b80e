/*
 * Stand-in for the group object of Unity's ad adapter (an ad service that is not served here),
 * which the code here only passes along.
 */
package com.unity3d.scar.adapter.common;

public class a_2 {
}
