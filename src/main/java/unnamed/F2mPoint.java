/*
 * Adds and doubles points on an elliptic curve over a binary field. Each point keeps a projective
 * z (in zs[0]) and a y field that is not the affine y: getYCoord recovers y as (l + x)·x, divided
 * by z unless z is one. twice and add work directly on these x, l and z values, skip
 * multiplications wherever a z is one, and build new points that keep this point's compression
 * flag. A point with x zero is its own negative, since negate returns it unchanged, so doubling it
 * gives infinity. add passes such a point to the other operand or to an affine formula.
 */
package unnamed;

/**
 * Elliptic curve points over <code>F<sub>2m</sub></code>
 */
public class F2mPoint extends CurvePoint.BinaryPoint {

    public F2mPoint(Curve curve, FieldElement x, FieldElement y) {
        this(curve, x, y, false);
    }

    public F2mPoint(Curve curve, FieldElement x, FieldElement y, boolean withCompression) {
        super(curve, x, y);
        // x and y must both be null or both be set; a point with only one of them throws.
        if ((x == null ? 1 : 0) != (y == null ? 1 : 0)) {
            throw new IllegalArgumentException("Exactly one of the field elements is null");
        }
        this.withCompression = withCompression;
    }

    public F2mPoint(Curve curve, FieldElement x, FieldElement y, FieldElement[] zs, boolean withCompression) {
        super(curve, x, y, zs);
        this.withCompression = withCompression;
    }

    @Override
    public CurvePoint twice() {
        if (isInfinity()) {
            return this;
        }
        Curve curve = getCurve();
        FieldElement x1 = this.x;
        if (x1.isZero()) {
            return curve.getInfinity();
        }
        FieldElement l1 = this.y;
        FieldElement z1 = zs[0];
        boolean z1IsOne = z1.isOne();
        FieldElement z1Sq;
        // When z1 is one its square is also one, so the squaring is skipped; the same shortcut
        // chooses how t, z3 and t2 are computed below.
        if (z1IsOne) {
            z1Sq = z1;
        } else {
            z1Sq = z1.square();
        }
        FieldElement t;
        if (z1IsOne) {
            t = l1.square().add(l1);
        } else {
            t = l1.add(z1).multiply(l1);
        }
        // A zero t means the doubled point has x zero; it is returned directly with that zero x
        // and the curve's b in the y field, instead of going through the projective formulas.
        if (t.isZero()) {
            return new F2mPoint(curve, t, curve.getB(), this.withCompression);
        }
        FieldElement x3 = t.square();
        FieldElement z3 = z1IsOne ? t : t.multiply(z1Sq);
        FieldElement t1 = l1.add(x1).square();
        FieldElement t2 = z1IsOne ? z1 : z1Sq.square();
        FieldElement l3 = t1.add(t).add(z1Sq).multiply(t1).add(t2).add(x3).add(z3);
        return new F2mPoint(curve, x3, l3, new FieldElement[]{z3}, this.withCompression);
    }

    @Override
    public CurvePoint add(CurvePoint other) {
        if (isInfinity()) {
            return other;
        }
        if (other.isInfinity()) {
            return this;
        }
        Curve curve = getCurve();
        FieldElement x1 = this.x;
        FieldElement x2 = other.getRawXCoord();
        // If this point has x zero, the operands are swapped so that the zero-x point reaches the
        // x2.isZero() branch below as the argument. Two zero-x points give infinity.
        if (x1.isZero()) {
            if (x2.isZero()) {
                return curve.getInfinity();
            }
            return other.add(this);
        }
        FieldElement l1 = this.y;
        FieldElement z1 = zs[0];
        FieldElement l2 = other.getRawYCoord();
        FieldElement z2 = other.getZCoord(0);
        boolean z1IsOne = z1.isOne();
        FieldElement u2;
        FieldElement s2;
        // Multiplying each point's x and l by the other point's z puts them over a common
        // denominator, so sumU and sumS are zero exactly when the x parts or the l parts agree.
        if (!z1IsOne) {
            u2 = x2.multiply(z1);
            s2 = l2.multiply(z1);
        } else {
            u2 = x2;
            s2 = l2;
        }
        boolean z2IsOne = z2.isOne();
        FieldElement s1;
        if (!z2IsOne) {
            x1 = x1.multiply(z2);
            s1 = l1.multiply(z2);
        } else {
            s1 = l1;
        }
        FieldElement sumS = s1.add(s2);
        FieldElement sumU = x1.add(u2);
        // Equal x with equal l is the same point, so the sum is its double; equal x with different
        // l means the points are negatives, and the sum is infinity.
        if (sumU.isZero()) {
            return sumS.isZero() ? twice() : curve.getInfinity();
        }
        FieldElement x3;
        FieldElement l3;
        FieldElement z3;
        if (x2.isZero()) {
            // The other point has x = 0: add in affine coordinates
            CurvePoint normalized = normalize();
            FieldElement px = normalized.getXCoord();
            FieldElement py = normalized.getYCoord();
            FieldElement lambda = py.add(l2).divide(px);
            x3 = lambda.square().add(lambda).add(px);
            if (x3.isZero()) {
                return new F2mPoint(curve, x3, curve.getB(), this.withCompression);
            }
            l3 = lambda.multiply(px.add(x3)).add(x3).add(py).divide(x3).add(x3);
            // The affine branch works with normalized coordinates, so the result's z is one.
            z3 = curve.fromBigInteger(CurveConstants.ONE);
        } else {
            FieldElement sumUSq = sumU.square();
            FieldElement au1 = sumS.multiply(x1);
            FieldElement au2 = sumS.multiply(u2);
            x3 = au1.multiply(au2);
            // As in twice, a zero x3 is returned at once with b in the y field.
            if (x3.isZero()) {
                return new F2mPoint(curve, x3, curve.getB(), this.withCompression);
            }
            FieldElement abz2 = sumS.multiply(sumUSq);
            if (!z2IsOne) {
                abz2 = abz2.multiply(z2);
            }
            l3 = au2.add(sumUSq).squarePlusProduct(abz2, l1.add(z1));
            // z3 picks up z1 only when z1 is not one.
            z3 = !z1IsOne ? abz2.multiply(z1) : abz2;
        }
        return new F2mPoint(curve, x3, l3, new FieldElement[]{z3}, this.withCompression);
    }

    @Override
    public CurvePoint detach() {
        // Builds an affine copy with no curve. The three-argument constructor sets the compression
        // flag to false, so the copy does not keep this point's flag.
        return new F2mPoint(null, getAffineXCoord(), getAffineYCoord());
    }

    @Override
    public boolean getCompressionYTilde() {
        FieldElement rawX = getRawXCoord();
        // A zero x always yields false; otherwise the result is whether the low bits of the raw l
        // field and raw x differ.
        if (rawX.isZero()) {
            return false;
        }
        return getRawYCoord().testBitZero() != rawX.testBitZero();
    }

    @Override
    public FieldElement getYCoord() {
        FieldElement x = this.x;
        FieldElement l = this.y;
        // At infinity or at x zero, the raw l field is returned as the y coordinate unchanged.
        if (!isInfinity() && !x.isZero()) {
            FieldElement y = l.add(x).multiply(x);
            FieldElement z = zs[0];
            if (z.isOne()) {
                return y;
            }
            return y.divide(z);
        }
        return l;
    }

    @Override
    public CurvePoint negate() {
        if (!isInfinity()) {
            FieldElement x = this.x;
            if (!x.isZero()) {
                FieldElement l = this.y;
                FieldElement z = zs[0];
                // Negation keeps x and z and adds z to the l field. Infinity and zero-x points
                // come back as the same object.
                return new F2mPoint(curve, x, l.add(z), new FieldElement[]{z}, this.withCompression);
            }
        }
        return this;
    }
}
