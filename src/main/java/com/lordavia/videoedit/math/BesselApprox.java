/*
 * Evaluates a function of x by splitting |x| into three ranges. In each range it picks one fixed
 * block of coefficients by a truncated index and runs Horner's rule over that block. The static
 * initializer fills the three arrays once during class initialization, so evaluate needs no setup.
 * Each range has its own block stride (13, 14 and 9) and its own polynomial variable, and the
 * largest range also multiplies by Math.exp(|x|) and a square root. The result depends only on
 * |x|, so evaluate(-x) equals evaluate(x).
 */
package com.lordavia.videoedit.math;

public class BesselApprox {

    /**
     * Five blocks of 13 coefficients for |x| below 8.5; within a block the highest-degree
     * coefficient comes first and the constant term last.
     */
    private static final double [] coeffsSmall=new double[65];
    /**
     * Five blocks of 14 coefficients, one for each integer part 8 to 12 of |x|, ordered highest
     * degree first.
     */
    private static final double [] coeffsMid=new double[70];
    /**
     * Five blocks of 9 coefficients for |x| of 12.5 and above: the first 8 feed the Horner loop
     * and the ninth is added after the final multiply by y.
     */
    private static final double [] coeffsLarge=new double[45];


    // Piecewise polynomial approximation of the modified Bessel function I0
    public static double evaluate(double x) {
        // Taking the absolute value makes negative inputs reuse the positive branches; NaN fails
        // both range tests, falls into the last branch and gives a NaN result.
        double ax=Math.abs(x);
        double ans;
        if (ax<8.5) {
            // y is (|x|/4)^2, which stays below 4.515625 for |x| < 8.5, so its integer part 0 to 4
            // selects one of the five blocks.
            double y=0.0625*ax*ax;
            // Each block spans one unit of y, e.g. x = 6 gives y = 2.25 and off = 26; the largest
            // off, 52, plus 12 is 64, the last slot of the 65-element array. The polynomial is
            // evaluated in y itself, not in y minus the block start.
            int off=13*(int)y;
            double cheb=coeffsSmall[off];
            // Horner's rule over 13 coefficients gives a degree-12 polynomial in y.
            for (int i=1;i<13;i++) cheb=y*cheb+coeffsSmall[off+i];
            ans=cheb;
        } else if (ax<12.5) {
            // The integer part of |x| is 8 to 12 here; for 8, only |x| from 8.5 up reaches this
            // branch.
            int idx=(int)ax;
            // Here the polynomial variable is the fractional part of |x|, in [0, 1), e.g. x = 10.3
            // gives idx = 10, y ≈ 0.3 and off = 28.
            double y=ax-idx;
            // Offsets run 0 to 56, and 56 plus 13 is 69, the last slot of the 70-element array.
            int off=14*(idx-8);
            double cheb=coeffsMid[off];
            // 14 coefficients give a degree-13 polynomial in the local fraction.
            for (int i=1;i<14;i++) cheb=y*cheb+coeffsMid[off+i];
            ans=cheb;
        } else {
            // y = 60/|x| lies in (0, 4.8] for |x| ≥ 12.5 and shrinks as |x| grows, e.g. x = 20
            // gives y = 3.
            double y=60/ax;
            // The integer part of y (0 to 4) picks the block; the largest off, 36, plus 8 is 44,
            // the last slot of the 45-element array. Very large |x| gives y near 0 and so block 0.
            int off=9*(int)y;
            double cheb=coeffsLarge[off];
            // Only off through off+7 form cheb; off+8 is used on the next line as the term outside
            // the Horner loop.
            for (int i=1;i<8;i++) cheb=y*cheb+coeffsLarge[off+i];
            // Combines the pieces as exp(|x|) · sqrt(y) · (c8 + y · cheb), with c8 the ninth
            // coefficient of the block. Math.exp returns infinity once |x| passes about 709.78, so
            // the result is infinity there; for infinite |x|, y is 0 and the product of infinity
            // and zero is NaN.
            ans=Math.exp(ax)*(Math.sqrt(y)*(coeffsLarge[off+8]+cheb*y));
        }
        return ans;
    }

    static {
        // Runs once at class initialization, before any evaluate call can read the arrays. Each
        // index is written as block*stride+position.
        coeffsSmall[0*13+0]=8.524682068201687e-11;
        coeffsSmall[0*13+1]=2.5966600546497407e-09;
        coeffsSmall[0*13+2]=7.968999456864018e-08;
        coeffsSmall[0*13+3]=1.990671040966775e-06;
        coeffsSmall[0*13+4]=4.0312469446528e-05;
        coeffsSmall[0*13+5]=0.0006449987160622426;
        coeffsSmall[0*13+6]=0.007901234576193059;
        coeffsSmall[0*13+7]=0.07111111110920705;
        coeffsSmall[0*13+8]=0.4444444444447249;
        coeffsSmall[0*13+9]=1.7777777777777533;
        coeffsSmall[0*13+10]=4.000000000000001;
        coeffsSmall[0*13+11]=4.0;
        coeffsSmall[0*13+12]=1.0;

        coeffsSmall[1*13+0]=1.1520919130377196e-10;
        coeffsSmall[1*13+1]=2.2287613013610985e-09;
        coeffsSmall[1*13+2]=8.190395193069459e-08;
        coeffsSmall[1*13+3]=1.9821560631611546e-06;
        coeffsSmall[1*13+4]=4.033546194091013e-05;
        coeffsSmall[1*13+5]=0.0006449533097443221;
        coeffsSmall[1*13+6]=0.007901301261146751;
        coeffsSmall[1*13+7]=0.07111103816087556;
        coeffsSmall[1*13+8]=0.444444503190627;
        coeffsSmall[1*13+9]=1.777777743914645;
        coeffsSmall[1*13+10]=4.000000013233794;
        coeffsSmall[1*13+11]=3.9999999968569013;
        coeffsSmall[1*13+12]=1.0000000003426703;

        coeffsSmall[2*13+0]=1.547687078051524e-10;
        coeffsSmall[2*13+1]=1.2685004214732975e-09;
        coeffsSmall[2*13+2]=9.277686185111423e-08;
        coeffsSmall[2*13+3]=1.9063070109379044e-06;
        coeffsSmall[2*13+4]=4.069800438991794e-05;
        coeffsSmall[2*13+5]=0.0006437044724429807;
        coeffsSmall[2*13+6]=0.007904474945844498;
        coeffsSmall[2*13+7]=0.07110505241174936;
        coeffsSmall[2*13+8]=0.44445280640924756;
        coeffsSmall[2*13+9]=1.777769493443211;
        coeffsSmall[2*13+10]=4.000005580882401;
        coeffsSmall[2*13+11]=3.9999977081165743;
        coeffsSmall[2*13+12]=1.000000433394932;

        coeffsSmall[3*13+0]=2.0675200625006794e-10;
        coeffsSmall[3*13+1]=-6.168955470512568e-10;
        coeffsSmall[3*13+2]=1.243676591540157e-07;
        coeffsSmall[3*13+3]=1.5830429403520612e-06;
        coeffsSmall[3*13+4]=4.2947227560776585e-05;
        coeffsSmall[3*13+5]=0.0006324986166507344;
        coeffsSmall[3*13+6]=0.007945447284095393;
        coeffsSmall[3*13+7]=0.07099432778566186;
        coeffsSmall[3*13+8]=0.44467219586283;
        coeffsSmall[3*13+9]=1.7774588182255375;
        coeffsSmall[3*13+10]=4.000303898625272;
        coeffsSmall[3*13+11]=3.9998233869142057;
        coeffsSmall[3*13+12]=1.0000472932961288;

        coeffsSmall[4*13+0]=2.747568479498271e-10;
        coeffsSmall[4*13+1]=-3.899147207652133e-09;
        coeffsSmall[4*13+2]=1.973017048397605e-07;
        coeffsSmall[4*13+3]=5.965153156196767e-07;
        coeffsSmall[4*13+4]=5.199297147474899e-05;
        coeffsSmall[4*13+5]=0.0005732733867543377;
        coeffsSmall[4*13+6]=0.008229314383653041;
        coeffsSmall[4*13+7]=0.06999093485872804;
        coeffsSmall[4*13+8]=0.44726764292723986;
        coeffsSmall[4*13+9]=1.7726685170014087;
        coeffsSmall[4*13+10]=4.00629078637127;
        coeffsSmall[4*13+11]=3.9952750700487845;
        coeffsSmall[4*13+12]=1.001635434665418;

        // Mid-range blocks use stride 14, matching off = 14*(idx-8) in evaluate.
        coeffsMid[0*14+0]=6.785236714494553e-08;
        coeffsMid[0*14+1]=4.6266061382821827e-07;
        coeffsMid[0*14+2]=6.970313581235407e-06;
        coeffsMid[0*14+3]=7.663766346295323e-05;
        coeffsMid[0*14+4]=0.0007911351522261269;
        coeffsMid[0*14+5]=0.007340120473110381;
        coeffsMid[0*14+6]=0.060677114958668836;
        coeffsMid[0*14+7]=0.43994941411651567;
        coeffsMid[0*14+8]=2.742001709766175;
        coeffsMid[0*14+9]=14.28966192174086;
        coeffsMid[0*14+10]=59.82060964032071;
        coeffsMid[0*14+11]=188.7899868119915;
        coeffsMid[0*14+12]=399.8731367825601;
        coeffsMid[0*14+13]=427.5641157218048;

        coeffsMid[1*14+0]=1.8042097874891098e-07;
        coeffsMid[1*14+1]=1.2277164312044637e-06;
        coeffsMid[1*14+2]=1.8484393221474274e-05;
        coeffsMid[1*14+3]=0.0002029399590009131;
        coeffsMid[1*14+4]=0.0020918539850246208;
        coeffsMid[1*14+5]=0.01937531565403395;
        coeffsMid[1*14+6]=0.15985869016767185;
        coeffsMid[1*14+7]=1.1565260527420642;
        coeffsMid[1*14+8]=7.189634122420607;
        coeffsMid[1*14+9]=37.35477381194748;
        coeffsMid[1*14+10]=155.8099316426627;
        coeffsMid[1*14+11]=489.5211371158541;
        coeffsMid[1*14+12]=1030.9147225169565;
        coeffsMid[1*14+13]=1093.5883545113747;

        coeffsMid[2*14+0]=4.801730561318749e-07;
        coeffsMid[2*14+1]=3.26131784391238e-06;
        coeffsMid[2*14+2]=4.907313750816616e-05;
        coeffsMid[2*14+3]=0.0005380650667648759;
        coeffsMid[2*14+4]=0.005538791829105187;
        coeffsMid[2*14+5]=0.05122371748878655;
        coeffsMid[2*14+6]=0.42190298621367917;
        coeffsMid[2*14+7]=3.0463625987357354;
        coeffsMid[2*14+8]=18.895299447327734;
        coeffsMid[2*14+9]=97.91518902945546;
        coeffsMid[2*14+10]=407.13940115493494;
        coeffsMid[2*14+11]=1274.3088990480583;
        coeffsMid[2*14+12]=2670.9883037012546;
        coeffsMid[2*14+13]=2815.7166284662544;

        coeffsMid[3*14+0]=1.2789926338424624e-06;
        coeffsMid[3*14+1]=8.671826306760492e-06;
        coeffsMid[3*14+2]=0.0001304150882129993;
        coeffsMid[3*14+3]=0.0014282247373727478;
        coeffsMid[3*14+4]=0.014684070635768789;
        coeffsMid[3*14+5]=0.13561403190404187;
        coeffsMid[3*14+6]=1.1152592585977394;
        coeffsMid[3*14+7]=8.038708855946538;
        coeffsMid[3*14+8]=49.76131889589548;
        coeffsMid[3*14+9]=257.2684232313529;
        coeffsMid[3*14+10]=1066.8543146269567;
        coeffsMid[3*14+11]=3328.3874581009636;
        coeffsMid[3*14+12]=6948.858659812164;
        coeffsMid[3*14+13]=7288.489339821248;

        coeffsMid[4*14+0]=3.409350368197033e-06;
        coeffsMid[4*14+1]=2.3079025203103375e-05;
        coeffsMid[4*14+2]=0.00034691373283901833;
        coeffsMid[4*14+3]=0.0037949949772229084;
        coeffsMid[4*14+4]=0.038974209677945605;
        coeffsMid[4*14+5]=0.35949483804148785;
        coeffsMid[4*14+6]=2.952287889353953;
        coeffsMid[4*14+7]=21.246564609514287;
        coeffsMid[4*14+8]=131.28727387146174;
        coeffsMid[4*14+9]=677.3810709329667;
        coeffsMid[4*14+10]=2802.3724744545048;
        coeffsMid[4*14+11]=8718.573142079826;
        coeffsMid[4*14+12]=18141.348781638833;
        coeffsMid[4*14+13]=18948.925349296307;

        // Large-range blocks use stride 9: eight Horner coefficients followed by the term read
        // separately at off+8.
        coeffsLarge[0*9+0]=2.5568678676452704e-15;
        coeffsLarge[0*9+1]=3.039395379230592e-14;
        coeffsLarge[0*9+2]=6.334375199109483e-13;
        coeffsLarge[0*9+3]=1.504129801183301e-11;
        coeffsLarge[0*9+4]=4.4569436918556543e-10;
        coeffsLarge[0*9+5]=1.746393051427168e-08;
        coeffsLarge[0*9+6]=1.0059224011079853e-06;
        coeffsLarge[0*9+7]=0.00010729838945088577;
        coeffsLarge[0*9+8]=0.05150322693642528;

        coeffsLarge[1*9+0]=5.252796399171156e-15;
        coeffsLarge[1*9+1]=7.202118481421006e-15;
        coeffsLarge[1*9+2]=7.25614212299048e-13;
        coeffsLarge[1*9+3]=1.4823121466731044e-11;
        coeffsLarge[1*9+4]=4.4602670450376247e-10;
        coeffsLarge[1*9+5]=1.746360006178868e-08;
        coeffsLarge[1*9+6]=1.0059226091322347e-06;
        coeffsLarge[1*9+7]=0.00010729838937545111;
        coeffsLarge[1*9+8]=0.0515032269364373;

        coeffsLarge[2*9+0]=1.336591735935807e-14;
        coeffsLarge[2*9+1]=-1.2932643065888545e-13;
        coeffsLarge[2*9+2]=1.7450199447905602e-12;
        coeffsLarge[2*9+3]=1.041905120905698e-11;
        coeffsLarge[2*9+4]=4.580478819805983e-10;
        coeffsLarge[2*9+5]=1.744240545007355e-08;
        coeffsLarge[2*9+6]=1.0059461453281293e-06;
        coeffsLarge[2*9+7]=0.00010729837434500161;
        coeffsLarge[2*9+8]=0.051503226940658446;

        coeffsLarge[3*9+0]=5.3771611477352306e-14;
        coeffsLarge[3*9+1]=-1.139619300641373e-12;
        coeffsLarge[3*9+2]=1.2858641335221653e-11;
        coeffsLarge[3*9+3]=-5.980208600457006e-11;
        coeffsLarge[3*9+4]=7.366689430592951e-10;
        coeffsLarge[3*9+5]=1.6731837150730355e-08;
        coeffsLarge[3*9+6]=1.0070831435812128e-06;
        coeffsLarge[3*9+7]=0.00010729733111203705;
        coeffsLarge[3*9+8]=0.051503227360726295;

        coeffsLarge[4*9+0]=3.781949208485893e-14;
        coeffsLarge[4*9+1]=-4.860049688858804e-13;
        coeffsLarge[4*9+2]=1.6898350504817224e-12;
        coeffsLarge[4*9+3]=4.588462432752426e-11;
        coeffsLarge[4*9+4]=1.2521615963377513e-10;
        coeffsLarge[4*9+5]=1.895965843775473e-08;
        coeffsLarge[4*9+6]=1.0020716710561354e-06;
        coeffsLarge[4*9+7]=0.00010730371198569276;
        coeffsLarge[4*9+8]=0.05150322383300231;
    }


}
