package com.renletro.reader;

/**
 * Counts up toward target. isTargetReached needs exact equality, so target 3 with count 4 gives
 * false.
 */
class ServiceCounter {
	final ReaderManagerService service;
	int count;
	int target;
	
	ServiceCounter(ReaderManagerService service, int current, int target) {
		super();
		this.service = service;
		this.count = current;
		this.target = target;
	}
	
	/**
	 * increase the counter by one. this operation must be thread safe
	 */
	void increment() {
		synchronized(this) {
			count++;
		}
	}
	
	boolean isTargetReached() {
		synchronized(this) {
			return (count == target);
		}
	}
}
