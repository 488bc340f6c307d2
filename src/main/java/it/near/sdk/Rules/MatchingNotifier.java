/*
 * Single-method callback interface through which implementers receive a Matching object.
 */
package it.near.sdk.Rules;

import it.near.sdk.Models.Matching;

public interface MatchingNotifier {
  void onRuleFullfilled(Matching matching);
}
