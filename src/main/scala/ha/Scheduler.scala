package ha

import ap.SimpleAPI

/**
 *
 * @param hcp the Horn clause problem to solve
 * @param p the prover
 */
abstract class Scheduler(val hcp : HornClauseProblem)(implicit p : SimpleAPI) {
  /**
   * Main treats None as failure and prints the assignment held in Some.
   */
  def solve() : Option[Utils.PredAssgtMap]
}
