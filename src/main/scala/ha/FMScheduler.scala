/*
 * Searches for a predicate assignment that leaves no Horn clause unsatisfied, using phases that
 * only strengthen or only weaken the current mapping. solve registers the clause constants with
 * the prover and calls non_monotonic_analysis from the initial map, starting with strengthening.
 * Each phase runs monotonic_analysis, and every new mapping it reaches seeds a recursive phase in
 * the opposite direction. Mappings found while weakening become the upper bound in hcp.upperMap
 * for the next strengthening phase, and that bound is restored when a branch fails. The shared
 * solutionFound flag tells a real solution apart from a single stuck mapping.
 */
package ha

import ha.HornClauses.Clause
import ha.Utils._
import ap.SimpleAPI
import ap.parser.SizeVisitor

import scala.collection.mutable

class FMScheduler(hcp: HornClauseProblem)(implicit p:SimpleAPI)
extends Scheduler(hcp)(p)  {
    import hcp._
    val refiner = new FMRefiner(hcp)
    /**
     * Reset at the start of every monotonic_analysis and set whenever a mapping satisfying all
     * clauses is returned.
     */
    var solutionFound = false
    var knownMappings : List[PredAssgtMap] = List()
    var knownUpper : List[PredAssgtMap] = List()
    var knownLower : List[PredAssgtMap] = List()

    /**
     * Uses diff, so only the first entry equal to m is dropped, and equality here is not
     * mappingsEquivilent.
     */
    def remove(m : PredAssgtMap, list : List[PredAssgtMap]) = list diff Seq(m)
    def mappingExists(testM : PredAssgtMap, allM : Seq[PredAssgtMap]) = {
      allM.exists(mappingsEquivilent(testM, _))
    }

    /**
     * Scans the queue in its internal order and stops at the first equivalent mapping.
     */
    def mappingExists(testM : PredAssgtMap, allM : mutable.PriorityQueue[WorkUnit]) : Boolean = {
      for(x <- allM) {
        val m = x.mapping
        if(mappingsEquivilent(testM, m))
          return true
      }

      false
    }

    def mappingSize(m : PredAssgtMap) = {
      m.valuesIterator.map( f => SizeVisitor(f)).sum
    }

    def refine(unsatClauses : Seq[Clause], m: PredAssgtMap): List[PredAssgtMap] = {
      // All weakenings come first, then all strengthenings.
      refiner.allWeakinings(m, unsatClauses) ++ refiner.allStrengthenings(m, unsatClauses)
    }

    def refine(unsatClauses : Seq[Clause], m: PredAssgtMap, doWeakening:Boolean): List[PredAssgtMap] = {
      if(doWeakening) refiner.allWeakinings(m, unsatClauses) else refiner.allStrengthenings(m, unsatClauses)
    }

    /**
     * Depth-first variant in which each call lowers depth by one and returns None at zero. If some
     * differing refinement was tried and none succeeded, the branch fails. If no refinement
     * differed from m, the search has reached a fixed point in this direction and turns around.
     */
    def monotonic_dfs_analysis(m : PredAssgtMap, upper_bound : PredAssgtMap, doWeakening : Boolean, depth : Integer, knownUpper : List[PredAssgtMap], knownLower : List[PredAssgtMap]) : Option[PredAssgtMap] =
      if(depth <= 0) None
      else {
        hcp.upperMap = upper_bound
        val unsatClauses = hcp.unsatisfiedClauses(m)
        if (unsatClauses.size == 0) {
          solutionFound = true
          Some(m)
        }
        else {
          val newMaps = refine(unsatClauses, m, doWeakening)
          var descended = false
          for (newM <- newMaps) {
            if(!mappingsEquivilent(newM, m)) {
            descended = true
            val res = monotonic_dfs_analysis(newM, upper_bound, doWeakening, depth - 1, knownUpper, knownLower)
            if (res.isDefined)
              return res
          }
        }
        // no refinement led anywhere new: switch direction
        if (descended)
          None
        else
          non_monotonic_dfs_analysis(m, upper_bound, !doWeakening, depth - 1, knownUpper, knownLower)
      }
    }

    def non_monotonic_dfs_analysis(m : PredAssgtMap, upper_bound : PredAssgtMap, doWeakening : Boolean, depth : Integer, knownUpper : List[PredAssgtMap], knownLower : List[PredAssgtMap]) : Option[PredAssgtMap] = {
      println(if(doWeakening) "Going forward" else "Going backward")
      Utils.printMap(m)
      var new_upper = upper_bound
      // doWeakening is false only after a weakening phase has stopped, so m is tightened into the
      // new bound.
      if(!doWeakening) {
        hcp.updateUpperBound(m)
        new_upper = hcp.upperMap
      }
      monotonic_dfs_analysis(m, new_upper, doWeakening, depth, knownUpper, knownLower)
    }

    /**
     * Best-first search in one direction, allowing at most one dequeue per clause, so 5 clauses
     * allow 5 dequeues. Returns a one-element solution list, or the new mappings gathered so far.
     */
    def monotonic_analysis(start_map : PredAssgtMap, doWeakening : Boolean) : List[PredAssgtMap] = {
        solutionFound = false
        var done = List[PredAssgtMap]()
        var todo = mutable.PriorityQueue[WorkUnit]()
        val start_clauses = unsatisfiedClauses(start_map)
        if(start_clauses.isEmpty) {
          solutionFound = true
          return List(start_map)
        }
        todo.enqueue(WorkUnit(start_map, start_clauses))
        var result = List[PredAssgtMap]()
        var steps_without_progress = 0

        print("Monotonic " + (if(doWeakening) " weakening " else " strengthening ") )
        for(iterations <- 0 until hcp.clauses.size) {
          print(".")
          if(todo.isEmpty) {
            println("queue empty")
            return result
          } else {
            val x = todo.dequeue()
            val m = x.mapping
            val clauses = x.unsatClauses
            if(clauses.isEmpty) {
              //got solution
              println(" Solution found!!!")
              solutionFound = true
              return List(m)
            }
            done ::= m
            val newMaps = refine(clauses, m, doWeakening)
            var newMappingFound = false
            for(newM <- newMaps) {
              val newUnsatClauses = hcp.unsatisfiedClauses(newM)
              if(newUnsatClauses.isEmpty) {
                println(" Solution found!!!")
                solutionFound = true
                return List(newM)
              } else {
                // Duplicates are judged by mappingsEquivilent against both queued and already
                // expanded mappings.
                if(!mappingExists(newM, todo) && !mappingExists(newM, done)) {
                  todo.enqueue(WorkUnit(newM, newUnsatClauses))
                  result ::= newM
                  newMappingFound = true
                }
              }
            }

            if(newMappingFound) {
              steps_without_progress = 0
            } else {
              steps_without_progress = steps_without_progress + 1
              // With 3 entries still queued, three fruitless dequeues in a row end the phase.
              if(steps_without_progress >= todo.size) {
                if(result.size == 0) {
                  println(" Stuck. No further refinement possible. " + todo.size + " " + done.size)
                  // result is empty, so only the start mapping was ever queued and m is that
                  // mapping. With solutionFound false, the caller removes it and has nothing left
                  // to explore.
                  return List(m)
                }
                println(" Stuck. #Elements " + result.size)
                return result
              }
            }
          }
        }
        println(" limit reached " + result.size)
        result
    }

    def non_monotonic_analysis(m : PredAssgtMap, upper_bound : PredAssgtMap, doWeakening : Boolean, depth : Integer) : Option[PredAssgtMap] = {
      if(depth <= 0) {
        println("Reached Recursion limit")
        None
      } else {
        hcp.upperMap = upper_bound
        if(doWeakening)
          println("Going forward from")
        else
          println("Going backward from")

        Utils.printMap(m)
        var res = monotonic_analysis(m, doWeakening)
        // A stuck phase can also return one mapping, so a single result counts as a solution only
        // when the flag is set.
        if (solutionFound && res.size == 1)
          return Some(res.head)
        println("Refinements " + res.size)
        // Drops the starting mapping so the next phase does not restart from it.
        res = remove(m, res)

        for(newM <- res) {
          //when weakening, the mapping that was found becomes the new upper bound
          var upper = upper_bound
          if(doWeakening) {
            hcp.updateUpperBound(newM)
            upper = hcp.upperMap
          }
          val res2 = non_monotonic_analysis(newM, upper, !doWeakening, depth - 1)
          if(res2.isDefined)
            return res2
          // Restores this level's bound after a failed branch, because the weakening step above
          // changed hcp.upperMap.
          hcp.upperMap = upper_bound
        }
        None
    }

    }

    override def solve(): Option[PredAssgtMap] = {
        clauses.foreach(clause => p.addConstantsRaw(clause.constants))
        // Strengthening comes first, with the initial map as its own upper bound and at most 30
        // alternations.
        non_monotonic_analysis(hcp.initialMap, hcp.initialMap, false, depth = 30)
    }
}
