/*
 * Orders suggestions by descending score, so sorting with it puts the highest score first.
 */
package com.dorrilia.mwg.data;

import java.util.Comparator;

public class SuggestionComparator implements Comparator {

 public int compareScores(Suggestion linkA, Suggestion linkB) {
     Float scoreA = new Float(linkA.getScore());
     Float scoreB = new Float(linkB.getScore());
     // Comparing B to A reverses the natural order.
     return scoreB.compareTo(scoreA);
 }

 @Override
 public int compare(Object x, Object y) {
     return compareScores((Suggestion) x, (Suggestion) y);
 }

}
