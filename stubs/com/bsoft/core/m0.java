// Stand-in for the ad helper of the com.bsoft.core ad library; the app only holds a field of this type.
package com.bsoft.core;

public class m0 {
}
