// Stand-in for the QuickBlox SDK, written for this project: the list type of user tags.
package com.quickblox.core.helper;

import java.util.ArrayList;

public class StringifyArrayList<E> extends ArrayList<E> {
}
