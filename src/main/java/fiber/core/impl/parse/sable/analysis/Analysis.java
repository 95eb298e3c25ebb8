/*
 * Declares the visitor contract for the parsed syntax tree, with one case method for each node
 * class: the root Start, the result alternatives, the term alternatives, helper productions such
 * as bindings, cases, params and types, then every token kind and EOF. A node is visited by
 * calling its apply method with a Switch. As TDoubleColon and TParamsMarker show, apply casts that
 * Switch to Analysis and calls the node's own case method, so a visitor must implement this
 * interface and not just Switch. The getIn/setIn and getOut/setOut pairs let an implementation
 * attach two Object values, named in and out, to any node.
 */
package fiber.core.impl.parse.sable.analysis;

import fiber.core.impl.parse.sable.node.AAndTerm;
import fiber.core.impl.parse.sable.node.ABinding;
import fiber.core.impl.parse.sable.node.ABoolTerm;
import fiber.core.impl.parse.sable.node.ACase;
import fiber.core.impl.parse.sable.node.ACollLenType;
import fiber.core.impl.parse.sable.node.ACollLitTerm;
import fiber.core.impl.parse.sable.node.ACollType;
import fiber.core.impl.parse.sable.node.ADivTerm;
import fiber.core.impl.parse.sable.node.ADotrefTerm;
import fiber.core.impl.parse.sable.node.AEqTerm;
import fiber.core.impl.parse.sable.node.AFloatTerm;
import fiber.core.impl.parse.sable.node.AGeTerm;
import fiber.core.impl.parse.sable.node.AGtTerm;
import fiber.core.impl.parse.sable.node.AIdTerm;
import fiber.core.impl.parse.sable.node.AIdType;
import fiber.core.impl.parse.sable.node.AIndexTerm;
import fiber.core.impl.parse.sable.node.AIntTerm;
import fiber.core.impl.parse.sable.node.AInvokeTerm;
import fiber.core.impl.parse.sable.node.ALambdaTerm;
import fiber.core.impl.parse.sable.node.ALeTerm;
import fiber.core.impl.parse.sable.node.ALtTerm;
import fiber.core.impl.parse.sable.node.AMinusTerm;
import fiber.core.impl.parse.sable.node.AModTerm;
import fiber.core.impl.parse.sable.node.ANeTerm;
import fiber.core.impl.parse.sable.node.ANinvokeTerm;
import fiber.core.impl.parse.sable.node.ANotTerm;
import fiber.core.impl.parse.sable.node.AOrTerm;
import fiber.core.impl.parse.sable.node.AParam;
import fiber.core.impl.parse.sable.node.AParamsResult;
import fiber.core.impl.parse.sable.node.APlusTerm;
import fiber.core.impl.parse.sable.node.ARetType;
import fiber.core.impl.parse.sable.node.AStringTerm;
import fiber.core.impl.parse.sable.node.ASwitchTerm;
import fiber.core.impl.parse.sable.node.ATernaryTerm;
import fiber.core.impl.parse.sable.node.AThisTerm;
import fiber.core.impl.parse.sable.node.ATimesTerm;
import fiber.core.impl.parse.sable.node.ATypeResult;
import fiber.core.impl.parse.sable.node.AUminusTerm;
import fiber.core.impl.parse.sable.node.AValueResult;
import fiber.core.impl.parse.sable.node.AVarType;
import fiber.core.impl.parse.sable.node.EOF;
import fiber.core.impl.parse.sable.node.Node;
import fiber.core.impl.parse.sable.node.Start;
import fiber.core.impl.parse.sable.node.Switch;
import fiber.core.impl.parse.sable.node.TAnd;
import fiber.core.impl.parse.sable.node.TAssign;
import fiber.core.impl.parse.sable.node.TAt;
import fiber.core.impl.parse.sable.node.TBooleanLiteral;
import fiber.core.impl.parse.sable.node.TColon;
import fiber.core.impl.parse.sable.node.TComma;
import fiber.core.impl.parse.sable.node.TDiv;
import fiber.core.impl.parse.sable.node.TDot;
import fiber.core.impl.parse.sable.node.TDoubleColon;
import fiber.core.impl.parse.sable.node.TEq;
import fiber.core.impl.parse.sable.node.TFloatLiteral;
import fiber.core.impl.parse.sable.node.TGe;
import fiber.core.impl.parse.sable.node.TGt;
import fiber.core.impl.parse.sable.node.TId;
import fiber.core.impl.parse.sable.node.TIntegerLiteral;
import fiber.core.impl.parse.sable.node.TLBrace;
import fiber.core.impl.parse.sable.node.TLBracket;
import fiber.core.impl.parse.sable.node.TLParen;
import fiber.core.impl.parse.sable.node.TLe;
import fiber.core.impl.parse.sable.node.TLt;
import fiber.core.impl.parse.sable.node.TMinus;
import fiber.core.impl.parse.sable.node.TMod;
import fiber.core.impl.parse.sable.node.TNe;
import fiber.core.impl.parse.sable.node.TNot;
import fiber.core.impl.parse.sable.node.TOr;
import fiber.core.impl.parse.sable.node.TParamsMarker;
import fiber.core.impl.parse.sable.node.TPlus;
import fiber.core.impl.parse.sable.node.TQuestion;
import fiber.core.impl.parse.sable.node.TRBrace;
import fiber.core.impl.parse.sable.node.TRBracket;
import fiber.core.impl.parse.sable.node.TRParen;
import fiber.core.impl.parse.sable.node.TSemicolon;
import fiber.core.impl.parse.sable.node.TStringLiteral;
import fiber.core.impl.parse.sable.node.TThis;
import fiber.core.impl.parse.sable.node.TTimes;
import fiber.core.impl.parse.sable.node.TTypeMarker;
import fiber.core.impl.parse.sable.node.TVbar;
import fiber.core.impl.parse.sable.node.TWhiteSpace;

/**
 * Extends Switch so that nodes can accept an implementation through apply(Switch). The cast inside
 * apply then reaches the case methods declared here, and it throws ClassCastException if the
 * Switch passed in is not an Analysis.
 */
public interface Analysis extends Switch{
   /**
    * Both get/set pairs take any Node and any Object. Nothing here fixes what is stored, so each
    * implementation decides what in and out values mean and what a lookup returns for a node that
    * was never set.
    */
   Object getIn(Node node);
   void setIn(Node node, Object o);
   Object getOut(Node node);
   void setOut(Node node, Object o);
   /**
    * The cases from here through caseACollLenType cover production nodes, which are Start plus the
    * A-prefixed alternatives. The T-prefixed cases after them cover tokens.
    */
   void caseStart(Start node);
   /**
    * Value, type and params results, so an implementation that handles results has three
    * alternatives to cover.
    */
   void caseAValueResult(AValueResult node);
   void caseATypeResult(ATypeResult node);
   void caseAParamsResult(AParamsResult node);
   /**
    * These term cases are listed in grammar order, but that order does not affect dispatch: each
    * node's apply picks its case by its own class, not by where the case sits in this list.
    */
   void caseATernaryTerm(ATernaryTerm node);
   void caseASwitchTerm(ASwitchTerm node);
   void caseAOrTerm(AOrTerm node);
   void caseAAndTerm(AAndTerm node);
   void caseAEqTerm(AEqTerm node);
   void caseANeTerm(ANeTerm node);
   void caseAGtTerm(AGtTerm node);
   void caseAGeTerm(AGeTerm node);
   void caseALtTerm(ALtTerm node);
   void caseALeTerm(ALeTerm node);
   void caseAPlusTerm(APlusTerm node);
   void caseAMinusTerm(AMinusTerm node);
   void caseATimesTerm(ATimesTerm node);
   void caseADivTerm(ADivTerm node);
   void caseAModTerm(AModTerm node);
   void caseAUminusTerm(AUminusTerm node);
   void caseANotTerm(ANotTerm node);
   void caseAIndexTerm(AIndexTerm node);
   void caseADotrefTerm(ADotrefTerm node);
   void caseAInvokeTerm(AInvokeTerm node);
   void caseANinvokeTerm(ANinvokeTerm node);
   void caseAIdTerm(AIdTerm node);
   void caseAThisTerm(AThisTerm node);
   void caseABoolTerm(ABoolTerm node);
   void caseAIntTerm(AIntTerm node);
   void caseAFloatTerm(AFloatTerm node);
   void caseAStringTerm(AStringTerm node);
   void caseALambdaTerm(ALambdaTerm node);
   void caseACollLitTerm(ACollLitTerm node);
   /**
    * Helper productions: bindings, switch cases, parameters, and the return, id, var, collection
    * and sized-collection type forms.
    */
   void caseABinding(ABinding node);
   void caseACase(ACase node);
   void caseAParam(AParam node);
   void caseARetType(ARetType node);
   void caseAIdType(AIdType node);
   void caseAVarType(AVarType node);
   void caseACollType(ACollType node);
   void caseACollLenType(ACollLenType node);
   /**
    * Token cases, one for each token class including whitespace. TokenIndex numbers this same list
    * in order from TLParen at 0 to EOF at 37 and skips TWhiteSpace, so a new or reordered token
    * here changes which number matches which kind there.
    */
   void caseTWhiteSpace(TWhiteSpace node);
   void caseTLParen(TLParen node);
   void caseTRParen(TRParen node);
   void caseTLBrace(TLBrace node);
   void caseTRBrace(TRBrace node);
   void caseTLBracket(TLBracket node);
   void caseTRBracket(TRBracket node);
   void caseTVbar(TVbar node);
   void caseTSemicolon(TSemicolon node);
   void caseTColon(TColon node);
   void caseTDoubleColon(TDoubleColon node);
   void caseTComma(TComma node);
   void caseTDot(TDot node);
   void caseTNot(TNot node);
   void caseTAssign(TAssign node);
   void caseTEq(TEq node);
   void caseTNe(TNe node);
   void caseTGt(TGt node);
   void caseTGe(TGe node);
   void caseTLt(TLt node);
   void caseTLe(TLe node);
   void caseTAnd(TAnd node);
   void caseTOr(TOr node);
   void caseTPlus(TPlus node);
   void caseTMinus(TMinus node);
   void caseTTimes(TTimes node);
   void caseTDiv(TDiv node);
   void caseTMod(TMod node);
   void caseTQuestion(TQuestion node);
   void caseTAt(TAt node);
   void caseTThis(TThis node);
   void caseTBooleanLiteral(TBooleanLiteral node);
   void caseTIntegerLiteral(TIntegerLiteral node);
   void caseTFloatLiteral(TFloatLiteral node);
   void caseTStringLiteral(TStringLiteral node);
   void caseTId(TId node);
   void caseTTypeMarker(TTypeMarker node);
   void caseTParamsMarker(TParamsMarker node);
   /**
    * EOF has its own case like any token, so an implementation can react to the end of input
    * separately.
    */
   void caseEOF(EOF node);
}
