package ha

import ap._
import scala.collection.mutable.PriorityQueue
import Utils._
import HornClauses._

/**
 * A scheduler that explores candidate mappings in the order given
 * by the priority of their work units
 */
class CAVDirectedScheduler(hcp : HornClauseProblem)(implicit p : SimpleAPI)
  extends Scheduler(hcp) {
  val refiner = new CAVRefiner(hcp)

  def refine(unsatClauses : Seq[Clause],
             m : PredAssgtMap) : List[PredAssgtMap] = {
    refiner.allWeakinings(m, unsatClauses) ++
      refiner.allStrengthenings(m, unsatClauses)
  }

  override def solve() : Option[PredAssgtMap] = {
    // the mappings that have already been refined
    var processedSet = List[PredAssgtMap]()
    var min = 1000
    // make the constants known to the prover
    hcp.clauses foreach { clause => p addConstantsRaw clause.constants }

    // dequeue always takes the greatest WorkUnit under its implicit Ordering, so that ordering,
    // not insertion order, decides which mapping is explored next.
    val toCheck = new PriorityQueue[WorkUnit]

    // initialize with the default map
    toCheck += WorkUnit(hcp.initialMap, hcp.unsatisfiedClauses(hcp.initialMap))

    // At most 1000 units are taken. Reaching this cap also returns None, so None does not prove
    // that no mapping exists.
    for (iterations <- 0 until 1000) {
      if (toCheck.isEmpty)
        return None

      // The same mapping can be queued more than once. Only its first dequeue refines it, and each
      // later copy still uses up an iteration.
      val workUnit = toCheck.dequeue
      val m = workUnit.mapping
      val unsatClauses = workUnit.unsatClauses

      if (unsatClauses.isEmpty) {
        // problem solved
        return Some(m)
      } else {
        // problem not yet solved
        debugPrintln("UNSAT vs SAT " + unsatClauses.size + " " +
                     (hcp.clauses.size - unsatClauses.size))
        min = unsatClauses.size
      }
      debugPrintln("*****Checking " + toCheck.length + " " +
                   processedSet.length + " " + iterations)

      // do we need to consider this mapping?
      if (!mappingExists(m, processedSet)) {
        debugPrintMap(m)
        // we haven't seen this mapping before
        processedSet = m :: processedSet
        val newMaps = refine(unsatClauses, m)
        println("New maps: " + newMaps.size)
        // Each new map is checked as soon as it is made, so a solution is returned before the
        // remaining maps are queued.
        for (newM <- newMaps) {
          print(".")
          val newUnsatClauses = hcp.unsatisfiedClauses(newM)
          if (newUnsatClauses.isEmpty) {
            // problem solved
            return Some(newM)
          } else {
            // not yet solved
      	    toCheck += WorkUnit(newM, newUnsatClauses)
          }
        }
        println("")
      }
    }
    None
  }
}
