/*
 * Pairs a predicate assignment with the clauses it leaves unsatisfied and with strengthen and
 * weaken counters, and ranks units by mapping size times the number of unsatisfied clauses.
 */
package ha
import ha.HornClauses.Clause
import ha.Utils.{PredAssgtMap, mappingSize}

case class WorkUnit(mapping: PredAssgtMap, unsatClauses: Seq[Clause], strengthenings: Int, weakinings: Int, strengthenNext: Boolean) {
  lazy val mapSize: Int = mappingSize(mapping)
  lazy val priority: Int = mapSize * unsatClauses.length
}

object WorkUnit {
  val mapSizeFactor: Int = 1
  val unsatClauseFactor: Int = 1

  def apply(mapping: PredAssgtMap, unsatClauses: Seq[Clause]): WorkUnit = WorkUnit(mapping, unsatClauses, 0, 0, false)

  // units with a lower priority value come first
  implicit val priorityOrdering : Ordering[WorkUnit] = new Ordering[WorkUnit] {
    // The subtraction runs in reverse: for priorities 2 and 6 it returns 4, so the unit with
    // priority 2 compares as greater.
    def compare(x: WorkUnit, y: WorkUnit): Int = y.priority - x.priority
  }
}
