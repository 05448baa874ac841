/*
 * Command-line entry point that reads a Horn clause problem from a file, picks a scheduler by
 * name, runs it, and prints either the solution map with the elapsed milliseconds or "Failed". The
 * single prover, with assertions set by the same flag, is created once when the object initialises
 * and is the implicit prover in scope when schedulers are built.
 */
package ha

import ap.SimpleAPI
import ha.Utils._
import ap.util.Debug

object Main {
  val assertions = false
  // Assertions are configured before the prover on the next line is created.
  Debug.enableAllAssertions(assertions)
  implicit val topLevelProver = SimpleAPI(assertions)

  def pickSolver(name : String, hcp : HornClauseProblem) : Scheduler = {
    if (name == "CAV") {
      println("using CAV scheduler")
      new CAVScheduler(hcp)
    } else if (name == "FM") {
      println("using FM scheduler")
      new FMScheduler(hcp)
    } else if (name == "ASTAR") {
      println("using A* scheduler")
      new CAVDirectedScheduler(hcp)
    } else {
      // Matching is exact and case-sensitive, so "cav" or "astar" end up here.
      throw new Exception("undefined solver type")
    }
  }

  def main(args: Array[String]): Unit = {
    if (args == null || args.size != 3) {
      println("You need to pass a filename and solver as argument.")
      println("try jimple2boogie/horn-abduction/test (algorithm: CAV | FM | ASTAR) (inline: 0 | 1)")
      return
    }
    val filename = args(0)
    val algorithm = args(1)
    // Any third argument other than exactly "1" turns inlining off.
    val inline = args(2)=="1"
    println(s"working on file: $filename")
    println(s"using algorithm: $algorithm")
    println(s"with inline: $inline")

    val hcp = new HornClauseProblem(filename,inline)
    println(hcp.clauses.size + " clauses")
    printHCP(hcp)

    // Solve the HCP
    val start = new java.util.Date
    val solver = pickSolver(algorithm, hcp)
    val res = solver.solve()
    if (res.isDefined) {
      val solution = res.get
      val finish = new java.util.Date
      println("Solve finished")
      printMap(solution)
      // The time covers building the scheduler and solving, not parsing or printing the problem.
      println((finish.getTime - start.getTime) + " ms")
    } else {
      println("Failed")
    }
  }
}
