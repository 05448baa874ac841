package ha

import ap._
import scala.collection.mutable.{Queue}
import Utils._
import HornClauses._

/**
 * A scheduler that explores candidate mappings breadth-first
 */
class CAVScheduler(hcp : HornClauseProblem)(implicit p : SimpleAPI)
  extends Scheduler(hcp) {
  val refiner = new CAVRefiner(hcp)

  def refine(unsatClauses : Seq[Clause],
             m : PredAssgtMap) : List[PredAssgtMap] = {
    // Weakenings come first, so they are checked and queued ahead of strengthenings.
    refiner.allWeakinings(m, unsatClauses) ++
      refiner.allStrengthenings(m, unsatClauses)
  }

  override def solve() : Option[PredAssgtMap] = {
    // the mappings that have already been refined
    var processedSet = List[PredAssgtMap]()
    var min = 1000
    // make the constants known to the prover
    hcp.clauses foreach { clause => p addConstantsRaw clause.constants }

    // A FIFO queue gives breadth-first order: all maps from one refinement are taken before any of
    // their own refinements.
    val toCheck = new Queue[(PredAssgtMap, Seq[Clause])]

    // initialize with the default map
    toCheck += ((hcp.initialMap, hcp.unsatisfiedClauses(hcp.initialMap)))

    // The loop stops after 1000 dequeues, and hitting that cap returns None just like an empty
    // queue.
    for (iterations <- 0 until 1000) {
      if (toCheck.isEmpty)
        return None

      // Duplicates can sit in the queue, and only the first dequeue of a mapping refines it.
      val (m, unsatClauses) = toCheck.dequeue
      debugPrintMap(m)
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
        for (newM <- newMaps) {
          print(".")
          val newUnsatClauses = hcp.unsatisfiedClauses(newM)
          if (newUnsatClauses.isEmpty) {
            // problem solved
            return Some(newM)
          } else {
            // not yet solved
      	    toCheck += ((newM, newUnsatClauses))
          }
        }
        println("")
      }
    }
    None
  }
}
