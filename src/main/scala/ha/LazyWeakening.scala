package ha

import ap.SimpleAPI
import ap.parser.{IBinFormula, IExpression, LineariseVisitor, IFormula, ITerm, Transform2NNF}
import IExpression._
import ap.parser.IBinJunctor

import scala.language.postfixOps

object LazyWeakening {

  /**
   * Weaken <code>rhs</code> by a disjunct obtained from a prime
   * implicant of <code>lhs</code>, projected onto
   * <code>rhsVariables</code>. If <code>lhs</code> already implies
   * <code>rhs</code>, then <code>rhs</code> is returned unchanged.
   */
  def weakenRHS(lhs : IFormula, rhs : IFormula, rhsVariables : Iterable[ITerm])
               (implicit p : SimpleAPI) : IFormula = p scope {
    p push

    p !! lhs
    p ?? rhs

    // Invalid means some model satisfies lhs but not rhs; that model guides the implicant search.
    p.??? match {
      case SimpleAPI.ProverStatus.Valid => {
        p pop;
        rhs
      }
      case SimpleAPI.ProverStatus.Invalid => {
        // Read the model before popping; the pop discards the prover state it came from.
        implicit val model = p.partialModel
        p pop;
        findPrimeImplicant(lhs) match {
          case Some(implicant) =>
            Transform2NNF(rhs ||| p.projectEx(implicant, rhsVariables))
          case None =>
            // lhs holds in the model, so an implicant is expected to exist
            assert(false)
            null
        }
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////

  /**
   * Given a formula that holds in the partial model, find a
   * prime implicant (i.e., weakest possible implicant).
   */
  private def findPrimeImplicant(f : IFormula)
                        (implicit model : SimpleAPI.PartialModel,
                                  p : SimpleAPI) : Option[IFormula] =
    // NNF puts negations on leaves, so splitting at And/Or and evaluating leaves in the model is
    // sound.
    for (implicant <- findImplicant(Transform2NNF(f))) yield p.scope {
      // try to make the implicant smaller by dropping conjuncts

      p ?? f
      p asConjunction implicant
  
      val implicantParts =
        LineariseVisitor(implicant, IBinJunctor.And).toArray

      // Greedy pass: each conjunct is replaced by true and restored only if the rest no longer
      // implies f, so the result depends on conjunct order.
      for (j <- 0 until implicantParts.size) {
        val part = implicantParts(j)
        implicantParts(j) = i(true)
        p scope {
          p !! and(implicantParts)
          p.??? match {
            case SimpleAPI.ProverStatus.Valid =>
              // still implicant
              ;
            case SimpleAPI.ProverStatus.Invalid =>
              // was a necessary conjunct
              implicantParts(j) = part
          }
        }
      }

      and(for (conjunct <- implicantParts.iterator;
               if (conjunct != i(true))) yield conjunct)
    }

  /**
   * Given a formula that holds in the partial model, find an
   * implicant of the formula that is sufficient to make the formula
   * true.
   */
  private def findImplicant(f : IFormula)
                           (implicit model : SimpleAPI.PartialModel)
                           : Option[IFormula] = f match {
    case IBinFormula(IBinJunctor.And, f1, f2) =>
      for (res1 <- findImplicant(f1);
           res2 <- findImplicant(f2)) yield (res1 &&& res2)
    // Only the first disjunct that holds in the model is kept.
    case IBinFormula(IBinJunctor.Or, f1, f2) =>
      findImplicant(f1) match {
        case None => findImplicant(f2)
        case s => s
      }
    case f => (model eval f) match {
      case Some(true) =>// formula holds in the model
        Some(f)
      // A leaf undetermined in the partial model gives no implicant.
      case _ =>        // formula false or undetermined in the model
        None
    }
  }
  
}
