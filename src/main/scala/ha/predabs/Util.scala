package ha.predabs

/**
 * The dags that counterexamples are given as.
 */
object Util {

  /**
   * A node of an and-or dag: an and-node needs all its children, an or-node
   * one of them.
   */
  sealed abstract class AndOrNode[+A, +B]
  case class AndNode[+A](data : A) extends AndOrNode[A, Nothing]
  case class OrNode[+B](data : B) extends AndOrNode[Nothing, B]

  /**
   * A dag as a list of nodes, each with its data and the indices of its
   * children; the first node is the root.
   */
  case class Dag[D](nodes : IndexedSeq[(D, List[Int])]) {

    /** Prints one line per node: its index, data and children. */
    def prettyPrint : Unit =
      for (((d, children), n) <- nodes.zipWithIndex)
        println("" + n + ": " + d + " -> " + children.mkString("(", ", ", ")"))
  }

}
