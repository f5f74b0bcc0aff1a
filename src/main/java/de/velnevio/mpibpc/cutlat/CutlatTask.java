package de.velnevio.mpibpc.cutlat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.jdesktop.swingworker.SwingWorker;

/**
 * This class collects the methods required for calculating the rotation
 * angles between consecutive strands from PDB files.
 * 
 */

class CutlatTask extends SwingWorker<Void, Void> {
    /**
     * begin/finish hold residue numbers from the dat file and begica/finica the matching C-alpha
     * indices, all indexed by repeat number, so repeat numbers must stay below MAXREP.
     */
    private int irepup, irepdn, begin[], finish[], begica[], finica[];
    private double[][] rca, evec1, evec2, evec3, xcent;
    /**
     * C-alpha indices start at 1 and rca[0] is never filled, so at most MAXCA - 1 atoms fit.
     */
    private final int MAXCA = 1500, MAXREP = 30;
    private File pdbFile, datFile;
    private String outNameRoot;

    /**
     * Constructs <code>CutlatTask</code> and allocates memory for temporary
     * data arrays.
     * 
     * @param inPDBFile input PDB file
     * @param inDatFile input dat file
     * @param inFileRoot root name for output files
     * 
     */

    CutlatTask(File inPDBFile, File inDatFile, String inFileRoot) {
	pdbFile = inPDBFile;
	datFile = inDatFile;
	outNameRoot = inFileRoot;
	begin = new int[MAXREP];
	finish = new int[MAXREP];
	begica = new int[MAXREP];
	finica = new int[MAXREP];
	rca = new double[MAXCA][3];
	xcent = new double[MAXCA][3];
	evec1 = new double[MAXCA][3];
	evec2 = new double[MAXCA][3];
	evec3 = new double[MAXCA][3];
    }

    @Override
    public Void doInBackground() throws InterruptedException {
	setProgress(0);
	// Must run first: readCoords needs begin, finish and irepdn to assign atoms to strands.
	readTriangular();
	readCoords();
	// Progress runs 0 to 60 here and 60 to 100 in writeCheckFile.
	calcEigenV();
	writeCheckFile();//   chk.pdb
	writeAngles();//.tht, .tau, .phi
	setProgress(100);
	return null;
    }

    /**
     * Diagonalizes the symmetric n x n matrix x in place. On return d holds the eigenvalues in
     * ascending absolute value and column k of x holds the eigenvector for d[k].
     */
    void QL77(int n, double[][] x, double[] d) {
	int i, j, k, m;
	double b, c, f, g, h, p, r, s;
	double eps = 7.0e-14;
	double[] e = new double[n];
	if (n == 1) {
	    d[0] = x[0][0];
	    x[0][0] = 1.0;
	    return;
	}
	/* Reduce to tridiagonal form */
	toTridiagonal(n, x, e, d);
	d[0] = x[0][0];
	x[0][0] = 1.0;
	/* Multiply rotation matrix */
	for (i = 1; i < n; i++) {
	    // d[i] still holds the Householder h from toTridiagonal; only a positive h means row i
	    // carries a reflection to fold into x.
	    if (d[i] > 0.0)
		for (j = 0; j < i; j++) {
		    s = 0.0;
		    for (k = 0; k < i; k++)
			s += x[i][k] * x[k][j];
		    for (k = 0; k < i; k++)
			x[k][j] -= s * x[k][i];
		}
	    d[i] = x[i][i];
	    x[i][i] = 1.0;
	    for (j = 0; j < i; j++)
		x[i][j] = x[j][i] = 0.0;
	}
	/* Perform iterations */
	b = 0.0;
	f = 0.0;
	// Zero sentinel so the search below always stops at j = n - 1 at the latest.
	e[n - 1] = 0.0;
	for (m = 0; m < n; m++) {
	    // The tolerance is relative to the largest diagonal-plus-sub-diagonal size seen so far,
	    // because b only grows.
	    h = eps * (Math.abs(d[m]) + Math.abs(e[m]));
	    b = Math.max(b, h);
	    /* Find small sub-diagonal element */
	    for (j = m; j < n; j++) {
		if (Math.abs(e[j]) <= b)
		    break;
	    }
	    if (j == n)
		j = j - 1;
	    if (j != m)
		do {
		    g = d[m];
		    // Shift taken from the leading 2x2 block; adding r with the sign of p avoids
		    // cancellation.
		    p = (d[m + 1] - g) / (2.0 * e[m]);
		    r = Math.sqrt(p * p + 1.0);
		    if (p < 0.0)
			p = p - r;
		    else
			p = p + r;
		    d[m] = e[m] / p;
		    h = g - d[m];
		    for (i = m + 1; i < n; i++)
			d[i] -= h;

		    // f sums all shifts so the true eigenvalue can be restored afterwards.
		    f += h;
		    p = d[j];
		    c = 1.0;
		    s = 0.0;
		    for (i = j - 1; i >= m; i--) {
			g = c * e[i];
			h = c * p;
			// The larger of p and e[i] is used as denominator so c stays at most 1 and c * c
			// cannot overflow.
			if (Math.abs(p) > Math.abs(e[i])) {
			    c = e[i] / p;
			    r = Math.sqrt(c * c + 1.0);
			    e[i + 1] = s * p * r;
			    s = c / r;
			    c = 1.0 / r;
			} else {
			    c = p / e[i];
			    r = Math.sqrt(c * c + 1.0);
			    e[i + 1] = s * e[i] * r;
			    s = 1.0 / r;
			    c = c / r;
			}

			p = c * d[i] - s * g;
			d[i + 1] = h + s * (c * g + s * d[i]);
			// Applies the same rotation to the columns of x so they stay eigenvectors.
			for (k = 0; k < n; k++) {
			    h = x[k][i + 1];
			    x[k][i + 1] = x[k][i] * s + h * c;
			    x[k][i] = x[k][i] * c - h * s;
			}
		    }

		    e[m] = s * p;
		    d[m] = c * p;

		} while (Math.abs(e[m]) > b);

	    d[m] = d[m] + f;
	} /* end of QL algorithm */
	/* Order eigenvalues by ascending absolute value */
	for (i = 0; i < n - 1; i++) {
	    k = i;
	    p = d[i];
	    double absp = Math.abs(d[i]);
	    for (j = i; j < n; j++) {
		if (Math.abs(d[j]) < absp) {
		    k = j;
		    p = d[j];
		    absp = Math.abs(d[j]);
		}
	    }
	    if (k != i) {
		d[k] = d[i];
		d[i] = p;
		for (j = 0; j < n; j++) {
		    p = x[j][i];
		    x[j][i] = x[j][k];
		    x[j][k] = p;
		}
	    }
	}
    }

    /**
     * Calculates the covariance matrix of a set of 3-vectors.
     * 
     * @param repeat
     *            number of the repeat &#x3b2;-strand
     * @param in
     *            set of 3-vectors, e. g. coordinates
     * @param covar
     *            output covariance matrix
     * @param mean
     *            output mean vector of <code>in</code>
     */

    void calcCovar(int repeat, double[][] in, double[][] covar, double[] mean) {
	int ica;

	for (int i = 0; i < 3; i++)
	    mean[i] = 0.0;
	// average over positions
	for (ica = begica[repeat]; ica <= finica[repeat]; ica++) {
	    mean[0] += in[ica][0];
	    mean[1] += in[ica][1];
	    mean[2] += in[ica][2];
	}

	// The count is finica - begica + 1. A strand with finica < begica gives a wrong or zero
	// divisor (NaN mean).
	mean[0] /= finica[repeat] - begica[repeat] + 1;
	mean[1] /= finica[repeat] - begica[repeat] + 1;
	mean[2] /= finica[repeat] - begica[repeat] + 1;

	// calc covariance matrix
	for (int i = 0; i < 3; i++)
	    for (int j = 0; j < 3; j++)
		covar[i][j] = 0.0;

	// Not divided by the count; scaling does not change eigenvectors.
	for (ica = begica[repeat]; ica <= finica[repeat]; ica++)
	    for (int i = 0; i < 3; i++)
		for (int j = 0; j < 3; j++)
		    covar[i][j] += (in[ica][i] - mean[i]) * (in[ica][j] - mean[j]);
    }

    /**
     * Calculates the eigenvectors and eigenvalues of each strand.
     */

    void calcEigenV() {
	int j, repeat;
	double[][] c = new double[3][3];
	double[] d = new double[3];

	// loop over strands
	for (repeat = irepdn; repeat <= irepup; repeat++) {
	    // The mean goes straight into xcent[repeat], which later serves as the strand centre.
	    calcCovar(repeat, rca, c, xcent[repeat]);

	    // calc diagonal reference system
	    QL77(3, c, d);

	    for (j = 0; j < 3; j++) {
		// evec1 is the largest-variance axis, evec3 the smallest.
		evec1[repeat][j] = c[j][2];
		evec2[repeat][j] = c[j][1];
		evec3[repeat][j] = c[j][0];
	    }
	    // With irepdn 1 and irepup 10, the last strand reports 60 * 9 / 10 = 54.
	    setProgress(60 * (repeat - irepdn) / (irepup + 1 - irepdn));
	} // end loop over repeat
	// Runs only after all strands are done, because the first strand needs xcent of the next one.
	// The ascending order makes each strand align to its already flipped predecessor.
	for (repeat = irepdn; repeat <= irepup; repeat++)
	    flipEvecs(repeat);
    }

    /**
     * Flips the eigenvectors of the <code>repeat</code>-th strand so that they
     * point in the same direction as those of the previous strand. The first
     * strand is aligned with reference directions taken from its coordinates.
     * 
     * @param repeat
     *            number of the repeat &#x3b2;-strand
     * 
     */

    void flipEvecs(int repeat) {
	double[] sev1 = new double[3], sev2 = new double[3], sev3 = new double[3];
	if (repeat == irepdn) {
	    // References for the first strand: start to middle atom, start to end atom, and own centre
	    // to next strand's centre.
	    int meanica = (begica[repeat] + finica[repeat]) / 2;
	    for (int j = 0; j < 3; j++) {
		sev1[j] = rca[meanica][j] - rca[begica[repeat]][j];
		sev2[j] = rca[finica[repeat]][j] - rca[begica[repeat]][j];
		sev3[j] = xcent[repeat + 1][j] - xcent[repeat][j];
	    }
	} else { // use eigenvectors of previous strand
	    for (int j = 0; j < 3; j++) {
		sev1[j] = evec1[repeat - 1][j];
		sev2[j] = evec2[repeat - 1][j];
		sev3[j] = evec3[repeat - 1][j];
	    }
	}
	// Exactly orthogonal vectors are left unflipped.
	if (scalar(sev1, evec1[repeat]) < 0.0)
	    flipVector(evec1[repeat]);

	if (scalar(sev2, evec2[repeat]) < 0.0)
	    flipVector(evec2[repeat]);

	if (scalar(sev3, evec3[repeat]) < 0.0)
	    flipVector(evec3[repeat]);
    }

    /**
     * Normalizes a 3-vector.
     * 
     * @param v
     *            3-vector
     */

    void normalize(double[] v) {
	// A zero-length vector yields NaN components.
	double len = veclen(v);
	for (int i = 0; i < v.length; i++)
	    v[i] /= len;
    }

    private void flipVector(double[] vec) {
	for (int j = 0; j < vec.length; j++)
	    vec[j] = -vec[j];

    }

    private void notifyUser(String string) {
	this.firePropertyChange("notification", null, string);
    }

    /**
     * Projects a 3-vector into a plane specified by its (perpendicular)
     * coordinate axes. Also returns whether the component of the vector along
     * <code>b</code> is negative.
     * 
     * @param projection
     *            output projected vector
     * @param v
     *            vector to be projected
     * @param a
     *            pointing in the plane to project to
     * @param b
     *            perpendicular to <code>a</code>
     * @return <code>true</code> if the component of <code>v</code> along
     *         <code>b</code> is negative
     * @throws UnitVectorExpectedException
     *             if <code>a</code> or <code>b</code> is not a unit vector
     */
    boolean project(double[] projection, double[] v, double[] a, double[] b) throws UnitVectorExpectedException {
	if ((projection.length != 3) || (v.length != 3) || (a.length != 3) || (b.length != 3))
	    throw new UnsupportedOperationException("project() only supports 3-vectors");
	final double eps = 7.0e-14;
	// Eigenvectors from QL77 are unit length only to rounding, hence a tolerance rather than an
	// exact test.
	if (Math.abs(veclen(a) - 1) > eps || Math.abs(veclen(b) - 1) > eps) {
	    throw new UnitVectorExpectedException();
	}

	double scalarA = scalar(v, a);
	double scalarB = scalar(v, b);
	for (int j = 0; j < 3; j++)
	    projection[j] = scalarA * a[j] + scalarB * b[j];
	return scalarB < 0;
    }

    /**
     * Reads the coordinates of alpha carbon atoms from the PDB file of the beta
     * helix.
     * 
     */

    void readCoords() throws InterruptedException {
	Scanner in = null;
	int ica = 0, repeat, iresno;
	repeat = irepdn;
	// Matches the record name and nine more characters, leaving the atom name as the next token.
	Pattern atomP = Pattern.compile("^(ATOM|HETA).{9}?", Pattern.MULTILINE); // lazy
	String s;
	try {
	    in = new Scanner(new BufferedReader(new FileReader(pdbFile))).useLocale(Locale.ROOT);
	    while (in.hasNextLine()) {
		s = in.findInLine(atomP);
		if (s == null) {
		    s = in.nextLine();
		    continue;
		}
		// Reads the atom name; only C-alpha atoms count.
		s = in.next();
		if (!s.equals("CA"))
		    continue;
		ica++;
		// Skips residue name and chain. Residue number and coordinates must then be
		// whitespace-separated tokens.
		s = in.findInLine(".{7}"); // skip to residue number
		iresno = in.nextInt();
		rca[ica][0] = in.nextDouble();
		rca[ica][1] = in.nextDouble();
		rca[ica][2] = in.nextDouble();
		// Strands must appear in the PDB file in dat-file order, because repeat advances only
		// after a strand's finish residue is seen.
		if (iresno == begin[repeat])
		    begica[repeat] = ica;
		else if (iresno == finish[repeat]) {
		    finica[repeat] = ica;
		    repeat++;
		}
	    }

	} catch (FileNotFoundException ex) {
	    notifyUser("PDB file not found");
	    // Every failure is reported first and then aborts doInBackground through this package's
	    // InterruptedException.
	    throw new InterruptedException();
	} catch (ArrayIndexOutOfBoundsException ex) {
	    notifyUser("Index too large in PDB file");
	    throw new InterruptedException();
	} catch (NoSuchElementException e) {
	    notifyUser("PDB file corrupt");
	    throw new InterruptedException();
	} catch (Exception e) {
	    notifyUser("internal error");
	    throw new InterruptedException();
	} finally {
	    if (in != null)
		in.close();
	}
    }

    /**
     * Reads dat file containing start and end indices of &#x3b2;-strands.
     * 
     */
    void readTriangular() throws InterruptedException {
	Scanner in = null;
	int count = 1, repeat = 0;
	try {
	    in = new Scanner(new BufferedReader(new FileReader(datFile)));
	    // Each record is three integers: repeat, first residue, last residue. Reading stops at the
	    // first non-integer token. An incomplete record ends as "internal error".
	    while (in.hasNextInt()) {
		repeat = in.nextInt();
		begin[repeat] = in.nextInt();
		finish[repeat] = in.nextInt();
		if (count == 1)
		    irepdn = repeat;
		count++;
	    }
	    // irepup is the last repeat read, not the largest. Later loops assume repeats run
	    // consecutively from irepdn.
	    irepup = repeat;
	} catch (FileNotFoundException ex) {
	    notifyUser("Dat file not found");
	    throw new InterruptedException();
	} catch (IOException ex) {
	    notifyUser("I/O error while reading dat file");
	    throw new InterruptedException();
	} catch (ArrayIndexOutOfBoundsException ex) {
	    notifyUser("Index too large in dat file");
	    throw new InterruptedException();
	} catch (Exception e) {
	    notifyUser("internal error");
	    throw new InterruptedException();
	} finally {
	    if (in != null)
		in.close();
	}
    }

    /**
     * Calculates the scalar dot product of two 3-vectors.
     * 
     * @param u
     *            3-vector
     * @param v
     *            3-vector
     * @return scalar result
     */

    double scalar(double[] u, double[] v) {
	if ((v.length != 3) || (u.length != 3))
	    throw new UnsupportedOperationException("scalar() only supports 3-vectors");
	return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
    }

    /**
     * Reduction of a real symmetric matrix <code>x[n][n]</code> to symmetric
     * tridiagonal form by Householder transformations.
     * 
     * @param n
     *            dimension of <code>x</code>
     * @param x
     *            input symmetric matrix
     * @param e
     *            output sub-diagonal elements
     * @param householder
     *            output values of the Householder reductions
     */

    void toTridiagonal(int n, double[][] x, double[] e, double[] householder) {
	int i, j, k;
	double f, g, h, s;
	// Rows whose off-diagonal squared norm is below tol are not reflected.
	double tol = 1.0e-30;

	for (i = n - 1; i > 0; i--) {
	    h = 0.0;
	    int l = i - 1;
	    g = x[i][l];
	    for (k = 0; k < l; k++)
		h += x[i][k] * x[i][k];

	    s = h + g * g;
	    if (s < tol)
		h = 0.0;
	    else if (h > 0.0) {
		f = g;
		g = Math.sqrt(s);
		// Taking g opposite in sign to f avoids cancellation in f - g.
		if (f > 0.0)
		    g = -g;
		h = s - f * g;
		x[i][l] = f - g;
		f = 0.0;
		for (j = 0; j < i; j++) {
		    x[j][i] = x[i][j] / h;
		    s = 0.0;
		    /*
		     * Form element of A . u
		     */
		    for (k = 0; k < j; k++)
			s += x[j][k] * x[i][k];
		    for (k = j; k < i; k++)
			s += x[k][j] * x[i][k];
		    /*
		     * Form element of p
		     */
		    e[j] = s / h;
		    f += s * x[j][i];
		}
		f /= h + h;
		/*
		 * Form q
		 */
		for (j = 0; j < i; j++)
		    e[j] -= f * x[i][j];
		for (j = 0; j < i; j++) {
		    f = x[i][j];
		    s = e[j];
		    for (k = 0; k <= j; k++)
			x[j][k] -= f * e[k] + x[i][k] * s;
		}
	    }
	    // Stores h, which QL77 reads from d[i] as the flag for accumulating this reflection.
	    householder[i] = h;
	    e[i - 1] = g;
	}
    }

    /**
     * Calculates the length of a 3-vector.
     * 
     * @param v
     *            3-vector
     * @return length of <code>v</code>
     */

    double veclen(double[] v) {
	if (v.length != 3)
	    throw new UnsupportedOperationException("veclen() only supports 3-vectors");
	return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /**
     * Writes the angles between consecutive strands to three files.
     * 
     */

    void writeAngles() {
	int repeat;
	double phi, tau, theta, sumphi, sumtau, sumtheta;
	PrintWriter thetaOut = null, tauOut = null, phiOut = null;

	sumphi = sumtau = sumtheta = 0.0;
	double[] projected = new double[3];

	try {
	    thetaOut = new PrintWriter(new BufferedWriter(new FileWriter(outNameRoot + ".tht")));
	    tauOut = new PrintWriter(new BufferedWriter(new FileWriter(outNameRoot + ".tau")));
	    phiOut = new PrintWriter(new BufferedWriter(new FileWriter(outNameRoot + ".phi")));
	    thetaOut.println("#R    theta      sum");
	    tauOut.println("#R    tau        sum");
	    phiOut.println("#R    phi        sum");
	    // Angles relate strand repeat to repeat + 1, so the last strand starts no pair.
	    for (repeat = irepdn; repeat < irepup; repeat++) {
		phi = calcAngle(repeat, evec2, evec3);
		sumphi += phi;
		tau = calcAngle(repeat, evec1, evec2);
		sumtau += tau;
		theta = calcAngle(repeat, evec3, evec1);
		sumtheta += theta;
		// False only for NaN. Once a running sum becomes NaN, that file gets no further rows.
		if (sumtheta == sumtheta)
		    thetaOut.format(Locale.ROOT, "%2d %8.3f %8.3f%n", repeat, theta, sumtheta);
		if (sumtau == sumtau)
		    tauOut.format(Locale.ROOT, "%2d %8.3f %8.3f%n", repeat, tau, sumtau);
		if (sumphi == sumphi)
		    phiOut.format(Locale.ROOT, "%2d %8.3f %8.3f%n", repeat, phi, sumphi);
	    }
	} catch (UnitVectorExpectedException e) {
	    notifyUser("internal error");
	    return;
	} catch (IOException ex) {
	    notifyUser("I/O error in output files");
	    return;
	} finally {
	    if (thetaOut != null)
		thetaOut.close();
	    if (tauOut != null)
		tauOut.close();
	    if (phiOut != null)
		phiOut.close();
	}
    }

    /**
     * Writes the eigenvector axes of each strand, centred on the strand, into
     * a check file.
     */

    private void writeCheckFile() {
	int repeat, i, k;
	PrintWriter out = null;

	try {
	    // Written to the working directory under a fixed name, not under outNameRoot.
	    out = new PrintWriter(new BufferedWriter(new FileWriter("chk.pdb")));
	    for (repeat = irepdn; repeat <= irepup; repeat++) {
		i = 0;
		for (k = -10; k <= 10; k++) {
		    i++;
		    // Serials per repeat never overlap: for repeat 3, E1 uses 301 to 321, E2 351 to 367
		    // and E3 381 to 391.
		    out.format(Locale.ROOT, "ATOM  %5d   C E1   %5d    %8.3f %8.3f %8.3f%n", repeat * 100 + i, repeat,
			    xcent[repeat][0] + k * evec1[repeat][0], xcent[repeat][1] + k * evec1[repeat][1],
			    xcent[repeat][2] + k * evec1[repeat][2]);
		}
		i = 0;
		for (k = -8; k <= 8; k++) {
		    i++;
		    out.format(Locale.ROOT, "ATOM  %5d   N E2   %5d    %8.3f %8.3f %8.3f%n", 50 + repeat * 100 + i, repeat,
			    xcent[repeat][0] + k * evec2[repeat][0], xcent[repeat][1] + k * evec2[repeat][1],
			    xcent[repeat][2] + k * evec2[repeat][2]);
		}
		i = 0;
		for (k = -5; k <= 5; k++) {
		    i++;
		    out.format(Locale.ROOT, "ATOM  %5d   O E3   %5d    %8.3f %8.3f %8.3f%n", 80 + repeat * 100 + i, repeat,
			    xcent[repeat][0] + k * evec3[repeat][0], xcent[repeat][1] + k * evec3[repeat][1],
			    xcent[repeat][2] + k * evec3[repeat][2]);
		}
		setProgress(60 + 40 * (repeat - irepdn) / (irepup + 1 - irepdn));
	    }
	} catch (IOException ex) {
	    notifyUser("I/O error in chk.pdb");
	    return;
	} finally {
	    if (out != null)
		out.close();
	}
    }

    /**
     * Sets the beginning and end indices of the C-alpha atoms belonging to the
     * <code>i</code>-th &#x3b2;-strand.
     * 
     * @param i
     *            index of strand
     * @param begin
     *            begin index
     * @param end
     *            end index
     */
    void setIca(int i, int begin, int end) {
	begica[i] = begin;
	finica[i] = end;
    }

    /**
     * Sets the <code>i</code>-th eigenvector of the <code>repeat</code>-th
     * strand.
     * 
     * @param i
     *            index of the eigenvector to set
     * @param repeat
     *            index of the strand
     * @param v
     *            contains the new components
     */

    void setEvec(int i, int repeat, double[] v) {
	// Only checked when assertions are enabled.
	assert (v.length == 3);
	assert (repeat < MAXREP);
	double evec[][];
	switch (i) {
	case 1:
	    evec = evec1;
	    break;
	case 2:
	    evec = evec2;
	    break;
	case 3:
	    evec = evec3;
	    break;
	default:
	    throw new UnsupportedOperationException("Eigenvector index out of range");
	}
	for (int j = 0; j < 3; j++)
	    evec[repeat][j] = v[j];
    }

    /**
     * Reads the <code>i</code>-th eigenvector of the <code>repeat</code>-th
     * strand.
     * 
     * @param i
     *            index of the eigenvector to get
     * @param repeat
     *            index of the strand
     * @param v
     *            output eigenvector
     */

    void getEvec(int i, int repeat, double[] v) {
	assert (v.length == 3);
	assert (repeat < MAXREP);
	double evec[][];
	switch (i) {
	case 1:
	    evec = evec1;
	    break;
	case 2:
	    evec = evec2;
	    break;
	case 3:
	    evec = evec3;
	    break;
	default:
	    throw new UnsupportedOperationException("Eigenvector index out of range");
	}
	for (int j = 0; j < 3; j++)
	    v[j] = evec[repeat][j];
    }

    /**
     * Gets the index of the first repeat strand.
     * 
     * @return the index of the first strand
     */
    public int getIrepdn() {
	return irepdn;
    }

    /**
     * Sets the index of the first repeat strand.
     * 
     * @param irepdn
     *            the index of the first strand
     */
    public void setIrepdn(int irepdn) {
	this.irepdn = irepdn;
    }

    /**
     * Projects this strand's axis onto the plane of the next strand's matching two axes and
     * returns the signed angle to the next axis, in degrees from -180 to 180. The sign is negative
     * when the axis points against plane. A zero projection, or rounding that pushes c past 1,
     * gives NaN.
     */
    private double calcAngle(int repeat, double[][] projectee, double[][] plane) throws UnitVectorExpectedException {
	double[] v = new double[3];
	boolean flip = project(v, projectee[repeat], projectee[repeat + 1], plane[repeat + 1]);
	normalize(v);
	double c = scalar(v, projectee[repeat + 1]);
	if (flip)
	    return -180 * Math.acos(c) / Math.PI;
	else
	    return 180 * Math.acos(c) / Math.PI;
    }
}
