/*
 * Holds a product name, a year and a version string, and parses the string into major, minor and
 * patch numbers when it has exactly three numeric parts. Versions are compared numerically when
 * both parsed, and by their raw strings otherwise. Versions of a different product or year compare
 * as equal.
 */
package ch.talterio.jfw.update;

public class Version implements Comparable{
	private String product;
	private String year;
	private String version;
	private boolean valid;
	private int major;
	private int minor;
	private int patch;
		
	public Version(String iProduct, String iYear, String iVersion){
		this.product = iProduct;
		this.year = iYear;
		this.version = iVersion;
		parseVersion();
	}

	/**
	 * "1.2.3" and "1. 2 .3" parse; "1.2" and "1.2.x" leave valid false with all three numbers at
	 * 0.
	 */
	private void parseVersion(){
		valid = false;
		String[] parts = this.version.split("\\.");
		
		if (parts.length != 3){ 
			return;
		} else {
			try{
				major = Integer.parseInt(parts[0].trim());
				minor = Integer.parseInt(parts[1].trim());
				patch = Integer.parseInt(parts[2].trim());
			}catch(Exception e){
				major = 0;
				minor = 0;
				patch = 0;
				return;
			}
			valid = true;
		}
	}

	public String getVersion(){
		return version;
	}
	
	public boolean isValid(){
		return valid;
	}
	
	public int getMajor(){
		return major;
	}

	public int getMinor(){
		return minor;
	}

	public int getPatch(){
		return patch;
	}
	
	public String getProduct(){
		return product;
	}
	
	public String getYear(){
		return year;
	}
	
	public int compareTo(Object o){
		Version other = (Version)o;
		
		// A different product or year yields 0, so such a version is never treated as newer.
		if (!this.sameProductAs(other))
			return 0;

		if (valid && other.valid){
			// For 1.10.0 against 1.9.5, the majors match and 10 - 9 gives 1, so 1.10.0 is newer.
			if (major != other.major)
				return major - other.major;
			else
				if (minor != other.minor)
					return minor - other.minor;
			else
				return patch - other.patch;
		}else{
			// Without numbers the comparison is lexical, where "1.10" sorts before "1.9".
			return version.compareTo(other.version);
		}
	}
	
	public boolean sameProductAs(Version o){
		// Both product and year must be non-null on both sides; they are matched after trimming
		// and without regard to case.
		if (!product.trim().equalsIgnoreCase(o.product.trim()))
			return false;
		if (!year.trim().equalsIgnoreCase(o.year.trim()))
			return false;

		return true;
	}
	
	public String toString(){
		// The parsed numbers are printed, so an unparsable version shows as 0.0.0.
		return this.getProduct() + " " + this.getYear() + " " + this.getMajor() + "." + this.getMinor() + "." + this.getPatch();
	}
}
