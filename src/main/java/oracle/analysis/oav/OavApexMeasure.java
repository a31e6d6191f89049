package oracle.analysis.oav;

/** An element of the analytic view model (OavApexAnalyticView); it carries no fields of its own. */
public class OavApexMeasure {
}
