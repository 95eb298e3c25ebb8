/*
 * Maps a token to a small integer by visiting it. A caller applies a token to a TokenIndex, the
 * token's apply calls the matching case method, and that method stores a fixed number in index for
 * the caller to read. The numbers run from 0 for TLParen to 37 for EOF, in the order the token
 * cases are declared in Analysis, with TWhiteSpace left out. Only that one field is kept between
 * calls, so each lookup is an apply followed at once by a read of index.
 */
package fiber.core.impl.parse.sable.parser;

import fiber.core.impl.parse.sable.analysis.AnalysisAdapter;
import fiber.core.impl.parse.sable.node.EOF;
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

/**
 * Extends AnalysisAdapter so that only the token cases need overriding here. TWhiteSpace and the
 * production nodes have no override in this class, so applying one of them does not set index, and
 * the value from the last token stays.
 */
class TokenIndex extends AnalysisAdapter
{
    /**
     * Package-private result slot, holding 0 to 37 once a listed token has been applied. It starts
     * at 0, the same value TLParen sets, so a read before any apply cannot be told apart from a
     * left parenthesis.
     */
    int index;

    @Override
    public void caseTLParen(TLParen node)
    {
        index = 0;
    }

    @Override
    public void caseTRParen(TRParen node)
    {
        index = 1;
    }

    @Override
    public void caseTLBrace(TLBrace node)
    {
        index = 2;
    }

    @Override
    public void caseTRBrace(TRBrace node)
    {
        index = 3;
    }

    @Override
    public void caseTLBracket(TLBracket node)
    {
        index = 4;
    }

    @Override
    public void caseTRBracket(TRBracket node)
    {
        index = 5;
    }

    @Override
    public void caseTVbar(TVbar node)
    {
        index = 6;
    }

    @Override
    public void caseTSemicolon(TSemicolon node)
    {
        index = 7;
    }

    @Override
    public void caseTColon(TColon node)
    {
        index = 8;
    }

    /**
     * Worked trace through TDoubleColon.apply: it casts this object to Analysis and calls
     * caseTDoubleColon, which sets index to 9.
     */
    @Override
    public void caseTDoubleColon(TDoubleColon node)
    {
        index = 9;
    }

    @Override
    public void caseTComma(TComma node)
    {
        index = 10;
    }

    @Override
    public void caseTDot(TDot node)
    {
        index = 11;
    }

    /**
     * TNot through TQuestion take 12 to 27 in declaration order, and TAssign sits among them at
     * 13.
     */
    @Override
    public void caseTNot(TNot node)
    {
        index = 12;
    }

    @Override
    public void caseTAssign(TAssign node)
    {
        index = 13;
    }

    @Override
    public void caseTEq(TEq node)
    {
        index = 14;
    }

    @Override
    public void caseTNe(TNe node)
    {
        index = 15;
    }

    @Override
    public void caseTGt(TGt node)
    {
        index = 16;
    }

    @Override
    public void caseTGe(TGe node)
    {
        index = 17;
    }

    @Override
    public void caseTLt(TLt node)
    {
        index = 18;
    }

    @Override
    public void caseTLe(TLe node)
    {
        index = 19;
    }

    @Override
    public void caseTAnd(TAnd node)
    {
        index = 20;
    }

    @Override
    public void caseTOr(TOr node)
    {
        index = 21;
    }

    @Override
    public void caseTPlus(TPlus node)
    {
        index = 22;
    }

    @Override
    public void caseTMinus(TMinus node)
    {
        index = 23;
    }

    @Override
    public void caseTTimes(TTimes node)
    {
        index = 24;
    }

    @Override
    public void caseTDiv(TDiv node)
    {
        index = 25;
    }

    @Override
    public void caseTMod(TMod node)
    {
        index = 26;
    }

    @Override
    public void caseTQuestion(TQuestion node)
    {
        index = 27;
    }

    @Override
    public void caseTAt(TAt node)
    {
        index = 28;
    }

    @Override
    public void caseTThis(TThis node)
    {
        index = 29;
    }

    /**
     * The four literal tokens take the numbers 30 to 33 in a row: boolean, integer, float and
     * string.
     */
    @Override
    public void caseTBooleanLiteral(TBooleanLiteral node)
    {
        index = 30;
    }

    @Override
    public void caseTIntegerLiteral(TIntegerLiteral node)
    {
        index = 31;
    }

    @Override
    public void caseTFloatLiteral(TFloatLiteral node)
    {
        index = 32;
    }

    @Override
    public void caseTStringLiteral(TStringLiteral node)
    {
        index = 33;
    }

    @Override
    public void caseTId(TId node)
    {
        index = 34;
    }

    @Override
    public void caseTTypeMarker(TTypeMarker node)
    {
        index = 35;
    }

    @Override
    public void caseTParamsMarker(TParamsMarker node)
    {
        index = 36;
    }

    /**
     * EOF takes the highest number, 37. No two cases here share a value, so index alone identifies
     * which of the 38 token kinds was applied.
     */
    @Override
    public void caseEOF(EOF node)
    {
        index = 37;
    }
}
