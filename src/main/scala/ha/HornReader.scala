package ha

import ap.parser._
import ap.parser.IExpression._
import ap.parameters.{Param, ParserSettings}

import HornClauses.Clause

/**
 * Reads Horn clauses from an SMT-LIB 2 file.
 */
object HornReader {

  def fromSMT(filename : String) : Seq[Clause] = {
    val settings =
      Param.BOOLEAN_FUNCTIONS_AS_PREDICATES.set(ParserSettings.DEFAULT, true)
    val reader = new java.io.BufferedReader(new java.io.FileReader(filename))
    // the parser hands back the negation of the conjunction of all assertions
    val (f, _, _) = try SMTParser2InputAbsy(settings)(reader) finally reader.close
    val assertions = f match {
      case INot(g) => LineariseVisitor(g, IBinJunctor.And)
      case g => List(!g)
    }
    for (a <- assertions) yield toClause(a)
  }

  /**
   * Turns <code>ALL ... (!(body & constraint) | head)</code> into a clause,
   * with a constant for each bound variable.
   */
  private def toClause(assertion : IFormula) : Clause = {
    var matrix = assertion
    var bound = 0
    while (matrix.isInstanceOf[IQuantified]) {
      val IQuantified(Quantifier.ALL, m) = matrix
      matrix = m
      bound = bound + 1
    }
    val consts = for (j <- 0 until bound) yield new ConstantTerm("x" + j)
    // the variable _j is bound by the j-th quantifier counted from inside
    matrix = VariableSubstVisitor(matrix, (consts.reverse.toList map (i(_)), 0))

    var heads = List[IAtom]()
    var body = List[IAtom]()
    var constraint = List[IFormula]()
    for (disjunct <- LineariseVisitor(Transform2NNF(matrix), IBinJunctor.Or))
      disjunct match {
        case a : IAtom => heads = a :: heads
        case IBoolLit(false) => ()
        case INot(a : IAtom) => body = a :: body
        case d => constraint = Transform2NNF(!d) :: constraint
      }
    val head = heads match {
      case List() => HornClauses.FALSE()
      case List(h) => h
      case _ => throw new Exception("not a Horn clause: " + assertion)
    }
    Clause(head, body.reverse, and(constraint.reverse))
  }

}
