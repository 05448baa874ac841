package ha
import ap.SimpleAPI
import ap.parser.IFormula
import ap.parser.IExpression.Predicate
import Utils._
object BoundedPredAssgt {

  /* *
   * clip the current guesses with the lower and upper bounds
   */
  def clipMapping(guessMap : PredAssgtMap,
                  lowerMap : PredAssgtMap,
                  upperMap : PredAssgtMap) 
                 (implicit p : SimpleAPI)
  : PredAssgtMap = {
    // lowerMap and upperMap must hold every key of guessMap, or the lookup throws.
    guessMap.map{ case (key, value) =>
      (key, clipGuess(value, lowerMap(key), upperMap(key)))
    }
  }
  
  /* *
   * clip the current guess with the lower and upper bounds
   */
  def clipGuess(guess : IFormula,
                lower : IFormula,
                upper : IFormula)
               (implicit p : SimpleAPI)
  : IFormula = {
    // The lower-bound test runs first, so when both tests would succeed the lower bound wins.
    // Otherwise the guess is returned unchanged.
    if(predIsStronger(lower, guess)){
      lower
    } else if (predIsStronger(guess, upper)) {
      upper
    } else {
      guess
    }
  }
  
  /* *
   * Given a map, the useful components inside it and an update,
   * update the map such that PredAssgtMap(pred) = <value>(guess, lower, upper)
   */
  def updateGuess(old : PredAssgtMap)
                 (pred : Predicate)
                 (guess : IFormula, lower : IFormula, upper : IFormula)
                 (implicit p : SimpleAPI)
  : PredAssgtMap = {
    // Any earlier entry for pred is replaced.
    old + (pred -> clipGuess(guess, lower, upper))
  }
  
}
